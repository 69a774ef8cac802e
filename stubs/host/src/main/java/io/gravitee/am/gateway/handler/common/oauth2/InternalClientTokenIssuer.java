// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.oauth2;

import io.gravitee.am.model.oidc.Client;
import io.reactivex.rxjava3.core.Single;

public interface InternalClientTokenIssuer {

    Single<IssuedToken> issue(Client client);

    /**
     * @param expiresIn lifetime of the token in seconds
     */
    record IssuedToken(String value, long expiresIn) {
    }
}
