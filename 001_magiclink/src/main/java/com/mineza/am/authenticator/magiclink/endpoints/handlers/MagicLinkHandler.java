/*
 * Runs each magic-link request through a subclass's flow. handle(RoutingContext) wraps the request
 * and the configured domain in a new MagicLinkContext and passes it to the abstract
 * handle(MagicLinkContext) that each subclass implements. Subclasses also get two helpers: one
 * renders the page with template data built from the request, domain and client, and the other
 * rebuilds the current request URL as seen through any proxy.
 */
package com.mineza.am.authenticator.magiclink.endpoints.handlers;

import com.mineza.am.authenticator.magiclink.endpoints.MagicLinkContext;

import io.gravitee.am.gateway.handler.common.utils.ThymeleafDataHelper;
import io.gravitee.am.gateway.handler.common.vertx.utils.UriBuilderRequest;
import io.gravitee.am.gateway.handler.root.resources.endpoint.AbstractEndpoint;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.service.utils.vertx.RequestUtils;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.rxjava3.ext.web.RoutingContext;
import io.vertx.rxjava3.ext.web.common.template.TemplateEngine;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public abstract class MagicLinkHandler extends AbstractEndpoint implements Handler<RoutingContext> {

    private final Domain domain;

    public MagicLinkHandler(Domain domain, TemplateEngine engine) {
        super(engine);
        this.domain = domain;
    }

    @Override
    public void handle(RoutingContext ctx) {
        // A fresh context is built for every request, so the domain is the only state shared
        // between requests.
        handle(new MagicLinkContext(ctx, domain));
    }

    public void renderPage(MagicLinkContext magicLinkContext) {
        Client client = magicLinkContext.getClient();

        // Render the Magic Link page with the provided data model
        renderPage(magicLinkContext.getRoutingContext(),
                ThymeleafDataHelper.generateData(magicLinkContext.getRoutingContext(), magicLinkContext.getDomain(), client),
                client, log, "Unable to render Magic Link page");
    }

    private String computeRequestUrl(MagicLinkContext magicLinkContext, String path) {
        // The cleaned query parameters are carried into the rebuilt URL, so the result keeps the
        // request's query while the host and scheme are resolved for proxied requests.
        MultiMap resolvedQueryParams = RequestUtils.getCleanedQueryParams(magicLinkContext.getRoutingContext().request());
        return UriBuilderRequest.resolveProxyRequest(magicLinkContext.getRoutingContext().request(), path, resolvedQueryParams);
    }

    public String getRequestUrl(MagicLinkContext magicLinkContext, String path) {
        return computeRequestUrl(magicLinkContext, path);
    }

    /**
     * With no path given, the request's own path is used, so the result is the current URL as the
     * client sees it behind a proxy.
     */
    public String getRequestUrl(MagicLinkContext magicLinkContext) {
        return getRequestUrl(magicLinkContext, magicLinkContext.getRoutingContext().request().path());
    }

    public abstract void handle(MagicLinkContext magicLinkContext);
}
