/*
 * Target URL of the PDP and how calls to it authenticate, by default with a domain OAuth client
 * token.
 */
package com.mineza.am.policy.authzen.configuration;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PdpConfiguration {

    private String url;
    private PdpAuthType authType = PdpAuthType.DOMAIN_OAUTH_CLIENT;
    private DomainOAuthClientConfiguration domainOAuthClient = new DomainOAuthClientConfiguration();
}
