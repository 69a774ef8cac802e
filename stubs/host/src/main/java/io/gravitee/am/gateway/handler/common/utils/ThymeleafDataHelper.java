// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.utils;

import io.gravitee.am.model.Domain;
import io.gravitee.am.model.oidc.Client;
import io.vertx.rxjava3.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Map;

public final class ThymeleafDataHelper {

    private ThymeleafDataHelper() {
    }

    /**
     * The page model: the request parameters, then the routing context data over them, the domain
     * and the client.
     */
    public static Map<String, Object> generateData(RoutingContext context, Domain domain, Client client) {
        Map<String, Object> data = new HashMap<>();
        context.request().params().names().forEach(name -> data.put(name, context.request().getParam(name)));
        data.putAll(context.data());
        data.put("domain", domain);
        data.put("client", client);
        return data;
    }
}
