/*
 * Root settings of the AuthZEN policy. Each section starts non-null, and errorMessage is the body
 * of both 403 responses AuthZenPolicy sends.
 */
package com.mineza.am.policy.authzen.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AuthZenPolicyConfiguration implements PolicyConfiguration {

    private PdpConfiguration pdp = new PdpConfiguration();
    private AuthZenRequestConfiguration authzenRequest = new AuthZenRequestConfiguration();
    private String errorMessage = "Access denied";
}
