// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.vertx.web.auth.user;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.impl.UserImpl;

import lombok.Getter;

/**
 * The signed-in user of a request, as Vert.x sees it, wrapping the domain's user.
 */
@Getter
public class User extends UserImpl {

    private final io.gravitee.am.model.User user;

    public User(io.gravitee.am.model.User user) {
        super(new JsonObject().put("sub", user.getId()).put("username", user.getUsername()), new JsonObject());
        this.user = user;
    }
}
