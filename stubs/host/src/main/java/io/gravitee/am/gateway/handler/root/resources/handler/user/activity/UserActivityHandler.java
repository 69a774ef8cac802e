// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.handler.user.activity;

import io.gravitee.am.gateway.handler.common.service.UserActivityGatewayService;
import io.gravitee.am.model.Domain;
import io.vertx.core.Handler;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * The stand-in gateway keeps no user activity: it passes on.
 */
public class UserActivityHandler implements Handler<RoutingContext> {

    public UserActivityHandler(UserActivityGatewayService userActivityService, Domain domain) {
    }

    @Override
    public void handle(RoutingContext context) {
        context.next();
    }
}
