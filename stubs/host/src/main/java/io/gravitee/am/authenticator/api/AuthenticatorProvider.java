// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.authenticator.api;

import io.gravitee.common.service.Service;

public interface AuthenticatorProvider extends Service<AuthenticatorProvider> {

    String name();
}
