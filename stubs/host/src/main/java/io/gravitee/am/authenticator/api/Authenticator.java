// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.authenticator.api;

import io.gravitee.am.gateway.handler.common.vertx.web.auth.user.User;
import io.gravitee.am.service.reporter.builder.AuditBuilder;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.ext.web.RoutingContext;

public interface Authenticator {

    Single<User> authenticate(RoutingContext ctx);

    AuditBuilder successAuditLog(RoutingContext ctx, User user);

    AuditBuilder failedAuditLog(RoutingContext ctx, Throwable throwable);
}
