package com.mineza.am.extensiongrant.xaa;

import com.mineza.am.extensiongrant.xaa.provider.XAAExtensionGrantProvider;

import io.gravitee.am.extensiongrant.api.ExtensionGrant;

/**
 * The {@code id-jag} extension grant. End users are bound through the
 * {@link #configuration() user-binding criteria}.
 */
public class XAAExtensionGrant extends ExtensionGrant<XAAExtensionGrantConfiguration, XAAExtensionGrantProvider> {

    /**
     * The platform receives the provider class here; that provider is XAAExtensionGrantProvider.
     */
    @Override
    public Class<XAAExtensionGrantProvider> provider() {
        return XAAExtensionGrantProvider.class;
    }

    /**
     * The provider autowires an instance of this class to read the user-binding criteria.
     */
    @Override
    public Class<XAAExtensionGrantConfiguration> configuration() {
        return XAAExtensionGrantConfiguration.class;
    }
}
