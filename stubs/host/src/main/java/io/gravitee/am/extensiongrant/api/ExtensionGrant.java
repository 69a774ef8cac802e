// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

public abstract class ExtensionGrant<C extends ExtensionGrantConfiguration, P extends ExtensionGrantProvider> {

    public abstract Class<P> provider();

    public abstract Class<C> configuration();
}
