/*
 * Starts a StandInGateway for each configuration and provides HTTP helpers whose clients each keep
 * their own cookies, so one client is one session. base hard-codes the /demo domain path, and
 * close stops the gateway's Vert.x instance.
 */
package standin.gateway;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.host.LoggingEmailService;

/**
 * The stand-in gateway started as its main does, and browsers that keep their session cookie.
 */
final class TestGateway implements AutoCloseable {

    static final String AUTHORIZE_PARAMS = "client_id=app&response_type=code&redirect_uri=https%3A%2F%2Fapp.example.com%2Fcb";

    final StandInGateway gateway = new StandInGateway();
    final String base;

    TestGateway(JsonObject configuration) throws Exception {
        gateway.start(configuration);
        base = "http://localhost:" + gateway.getPort() + "/demo";
    }

    /** The sample configuration on a free port. */
    static JsonObject sampleConfiguration() throws IOException {
        return new JsonObject(Files.readString(Path.of("sample-config.json"))).put("port", 0);
    }

    static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<String> get(HttpClient browser, String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(HttpClient browser, String url, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Opens the magic link page, then posts the email, in the browser's session. */
    HttpResponse<String> requestLink(HttpClient browser, String email) throws Exception {
        get(browser, base + "/magic-link/login?" + AUTHORIZE_PARAMS);
        return post(browser, base + "/magic-link/login?" + AUTHORIZE_PARAMS, "email=" + email);
    }

    String lastLink(String email) {
        return gateway.getBeans().getBean(LoggingEmailService.class).lastLink(email);
    }

    /** Asks for a link and opens it in the same session. */
    HttpResponse<String> signIn(HttpClient browser, String email) throws Exception {
        requestLink(browser, email);
        return get(browser, lastLink(email));
    }

    @Override
    public void close() {
        gateway.getVertx().close().blockingAwait();
    }
}
