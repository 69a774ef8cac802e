package com.mineza.am.policy.authzen.configuration;

import lombok.Getter;
import lombok.Setter;

/**
 * The OAuth2 client of the domain for which the token sent to the PDP is issued.
 */
@Getter
@Setter
public class DomainOAuthClientConfiguration {

    private String clientId;
}
