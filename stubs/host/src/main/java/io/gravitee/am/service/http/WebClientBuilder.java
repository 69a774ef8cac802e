// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.http;

import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.WebClient;

import org.springframework.core.env.Environment;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class WebClientBuilder {

    private final Environment environment;

    /**
     * The url and environment go unused: the client is built from the options alone, so the
     * gateway's per-URL proxy settings are not applied.
     */
    public WebClient createWebClient(Vertx vertx, WebClientOptions options, String url) {
        return WebClient.create(vertx, options);
    }
}
