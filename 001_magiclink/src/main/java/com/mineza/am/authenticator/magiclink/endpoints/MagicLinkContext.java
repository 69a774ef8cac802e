/*
 * Wraps one request's routing context together with its domain, giving magic-link handlers named
 * access to request parameters and to values shared in the context. Setters write under fixed keys
 * (action, loginAction, emailSent, userId) and return the wrapper so calls can be chained.
 * getClient reads whatever another handler stored under client.
 */
package com.mineza.am.authenticator.magiclink.endpoints;

import io.gravitee.am.model.Domain;
import io.gravitee.am.model.login.LoginSettings;
import io.gravitee.am.model.oidc.Client;
import io.vertx.rxjava3.ext.web.RoutingContext;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class MagicLinkContext {

    private final RoutingContext routingContext;
    private final Domain domain;
    private static final String EMAIL_SENT_PARAMETER_KEY = "emailSent";


    public void next() {
        routingContext.next();
    }

    public void fail(Throwable e) {
        routingContext.fail(e);
    }

    public MagicLinkContext registerActionUrl(String action) {
        routingContext.put("action", action);
        return this;
    }

    public MagicLinkContext registerBackActionUrl(String action) {
        routingContext.put("loginAction", action);
        return this;
    }

    public Client getClient() {
        return routingContext.get("client");
    }

    public String getTokenParam() {
        return routingContext.request().getParam("token");
    }

    public String getResponseType(){
        return routingContext.request().getParam("response_type");
    }
    public String getRedirectUri(){
        return routingContext.request().getParam("redirect_uri");
    }
    public String getClientId(){
        return routingContext.request().getParam("client_id");
    }

    /**
     * Settings are resolved from the domain and the client together; getClient yields null when no
     * client was stored.
     */
    public LoginSettings getLoginSettings() {
        return LoginSettings.getInstance(getDomain(), getClient());
    }

    public MagicLinkContext setRedirectUrl(String redirectUrl){
        // Because add appends, calling this twice leaves two return_url values in the request
        // parameters.
        routingContext.request().params().add("return_url", redirectUrl);
        return this;
    }

    /**
     * Marks the request so the rendered page can tell that the email went out.
     */
    public MagicLinkContext setEmailSent(){
        this.routingContext.put(EMAIL_SENT_PARAMETER_KEY, true);
        return this;
    }

    public MagicLinkContext setUserId(String userId) {
        this.routingContext.put("userId", userId);
        return this;
    }
}
