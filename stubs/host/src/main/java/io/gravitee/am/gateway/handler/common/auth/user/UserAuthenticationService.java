// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.auth.user;

import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.reactivex.rxjava3.core.Single;

public interface UserAuthenticationService {

    /**
     * Signs the user in without a password and records the login.
     */
    Single<User> connectWithPasswordless(String userId, Client client);
}
