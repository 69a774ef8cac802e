// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.endpoint;

import io.gravitee.am.model.oidc.Client;
import io.vertx.rxjava3.ext.web.RoutingContext;
import io.vertx.rxjava3.ext.web.common.template.TemplateEngine;

import java.util.Map;

import org.slf4j.Logger;

/**
 * An endpoint that renders one page, the view named by its template suffix under views/.
 */
public abstract class AbstractEndpoint {

    private final TemplateEngine engine;

    protected AbstractEndpoint() {
        this(null);
    }

    protected AbstractEndpoint(TemplateEngine engine) {
        this.engine = engine;
    }

    public String getTemplateSuffix() {
        return null;
    }

    protected void renderPage(RoutingContext context, Map<String, Object> data, Client client, Logger logger, String errorMessage) {
        engine.rxRender(data, "views/" + getTemplateSuffix() + ".html").subscribe(
                page -> context.response().putHeader("Content-Type", "text/html; charset=utf-8").end(page).subscribe(),
                error -> {
                    logger.error(errorMessage, error);
                    context.fail(error);
                });
    }
}
