// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.handler.client;

import io.gravitee.am.gateway.handler.common.client.ClientSyncService;
import io.gravitee.am.model.Domain;
import io.vertx.core.Handler;
import io.vertx.ext.web.handler.HttpException;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * Puts the client named by the client_id parameter into the routing context under "client".
 * A required client that is missing or unknown fails the request with 400.
 */
public class ClientRequestParseHandler implements Handler<RoutingContext> {

    private final ClientSyncService clientSyncService;
    private boolean required;

    public ClientRequestParseHandler(ClientSyncService clientSyncService) {
        this.clientSyncService = clientSyncService;
    }

    public ClientRequestParseHandler setRequired(boolean required) {
        this.required = required;
        return this;
    }

    @Override
    public void handle(RoutingContext context) {
        String clientId = context.request().getParam("client_id");
        if (clientId == null) {
            skipOrFail(context, "Missing parameter: client_id");
            return;
        }
        Domain domain = context.get("domain");
        clientSyncService.findByDomainAndClientId(domain == null ? null : domain.getId(), clientId).subscribe(
                client -> {
                    context.put("client", client);
                    context.next();
                },
                context::fail,
                () -> skipOrFail(context, "No client found for client_id " + clientId));
    }

    private void skipOrFail(RoutingContext context, String message) {
        if (required) {
            context.fail(new HttpException(400, message));
        } else {
            context.next();
        }
    }
}
