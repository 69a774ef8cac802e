/*
 * Shows the magic-link login page. The back link goes to the context path plus /login, and the
 * form action comes from the single-argument getRequestUrl helper. The page is rendered from the
 * magic_link_login template, the same one the auth endpoint uses for its error page.
 */
package com.mineza.am.authenticator.magiclink.endpoints;

import com.mineza.am.authenticator.magiclink.endpoints.handlers.MagicLinkHandler;

import io.gravitee.am.model.Domain;
import io.vertx.rxjava3.ext.web.common.template.TemplateEngine;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MagicLinkLoginGetEndpoint extends MagicLinkHandler {

    public MagicLinkLoginGetEndpoint(Domain domain, TemplateEngine templateEngine) {
        super(domain, templateEngine);
    }

    @Override
    public void handle(MagicLinkContext magicLinkContext) {
        magicLinkContext.registerBackActionUrl(getRequestUrl(magicLinkContext, magicLinkContext.getRoutingContext().<String>get("contextPath") + "/login"))
                .registerActionUrl(getRequestUrl(magicLinkContext));
        renderPage(magicLinkContext);
    }

    @Override
    public String getTemplateSuffix() {
        return "magic_link_login";
    }
}
