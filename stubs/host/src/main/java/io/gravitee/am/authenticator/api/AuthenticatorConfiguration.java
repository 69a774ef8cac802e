// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.authenticator.api;

public interface AuthenticatorConfiguration {
}
