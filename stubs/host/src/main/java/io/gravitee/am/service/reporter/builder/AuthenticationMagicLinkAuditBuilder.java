// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.reporter.builder;

/**
 * A sign-in through a magic link.
 */
public class AuthenticationMagicLinkAuditBuilder extends AuditBuilder {

    public AuthenticationMagicLinkAuditBuilder() {
        type("USER_LOGIN");
    }
}
