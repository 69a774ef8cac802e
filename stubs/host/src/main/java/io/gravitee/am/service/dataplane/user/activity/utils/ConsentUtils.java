// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.dataplane.user.activity.utils;

import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * The stand-in domain asks for no consent before keeping the IP address or user agent.
 */
public final class ConsentUtils {

    private ConsentUtils() {
    }

    public static boolean canSaveIp(RoutingContext context) {
        return true;
    }

    public static boolean canSaveUserAgent(RoutingContext context) {
        return true;
    }
}
