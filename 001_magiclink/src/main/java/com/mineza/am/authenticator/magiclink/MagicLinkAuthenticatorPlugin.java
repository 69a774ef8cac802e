/*
 * Plugin descriptor that pairs the magic-link provider class with its empty configuration class,
 * so the platform can create both by type.
 */
package com.mineza.am.authenticator.magiclink;

import io.gravitee.am.authenticator.api.AuthenticatorPlugin;

public class MagicLinkAuthenticatorPlugin extends AuthenticatorPlugin<MagicLinkAuthenticatorConfiguration, MagicLinkAuthenticatorProvider> {

    @Override
    public Class<MagicLinkAuthenticatorProvider> provider() {
        return MagicLinkAuthenticatorProvider.class;
    }

    @Override
    public Class<MagicLinkAuthenticatorConfiguration> configuration() {
        return MagicLinkAuthenticatorConfiguration.class;
    }
}
