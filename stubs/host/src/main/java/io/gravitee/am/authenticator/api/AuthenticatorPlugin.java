// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.authenticator.api;

public abstract class AuthenticatorPlugin<C extends AuthenticatorConfiguration, P extends AuthenticatorProvider> {

    public abstract Class<P> provider();

    public abstract Class<C> configuration();
}
