/*
 * Chooses the PdpRequestAuth strategy that AuthZenPolicy builds at construction.
 */
package com.mineza.am.policy.authzen.configuration;

public enum PdpAuthType {
    DOMAIN_OAUTH_CLIENT,
    NONE,
}
