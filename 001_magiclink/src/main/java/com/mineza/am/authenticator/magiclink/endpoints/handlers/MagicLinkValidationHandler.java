/*
 * Guards the magic-link routes: when the domain's login settings turn magic-link authentication
 * off, it fails the request with HTTP 503; otherwise it passes control on.
 */
package com.mineza.am.authenticator.magiclink.endpoints.handlers;

import com.mineza.am.authenticator.magiclink.endpoints.MagicLinkContext;

import io.gravitee.am.model.Domain;
import io.vertx.ext.web.handler.HttpException;

public class MagicLinkValidationHandler extends MagicLinkHandler {

    public MagicLinkValidationHandler(Domain domain) {
        super(domain);
    }

    @Override
    public void handle(MagicLinkContext magicLinkContext) {
        if (!magicLinkContext.getLoginSettings().isMagicLinkAuthEnabled()) {
            magicLinkContext.fail(new HttpException(503, "Magic Link authentication is disabled"));
            // Without this return, next() would run after fail() and the request would go on to
            // later handlers.
            return;
        }

        magicLinkContext.next();
    }
}
