/*
 * Runs the sample gateway without its flows and with two extra users who share an email, so only
 * the magic link pages are exercised. No link is emailed: lastLink reads the one the gateway's
 * email service kept, and null means none was issued. Each browser() is a fresh session, so
 * opening a link in another one counts as a different session. The failed-link test signs its own
 * tokens with the configured secret to reach the expired and unknown-user cases. It also counts
 * the audit lines on standard error to check that one failed attempt leaves exactly one.
 */
package standin.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.gateway.TestGateway.AUTHORIZE_PARAMS;
import static standin.gateway.TestGateway.browser;
import static standin.gateway.TestGateway.get;
import static standin.gateway.TestGateway.post;

import com.nimbusds.jwt.JWTClaimsSet;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.SignedTokens;

/**
 * Jobs 1-3: the magic link pages as the gateway mounts them, without the POST_LOGIN flow.
 */
class MagicLinkTest {

    private static final String SENT = "we have sent it a sign-in link";

    private TestGateway gateway;
    private JsonObject configuration;

    @BeforeEach
    void start() throws Exception {
        configuration = TestGateway.sampleConfiguration();
        configuration.remove("flows");
        // Two users share an email and neither belongs to the client: no user can be chosen.
        configuration.getJsonArray("users")
                .add(new JsonObject().put("id", "u-sam").put("username", "sam").put("email", "shared@example.com"))
                .add(new JsonObject().put("id", "u-sue").put("username", "sue").put("email", "shared@example.com").put("client", "client-partner"));
        gateway = new TestGateway(configuration);
    }

    @AfterEach
    void stop() {
        gateway.close();
    }

    @Test
    void showsTheMagicLinkPage() throws Exception {
        HttpResponse<String> page = get(browser(), gateway.base + "/magic-link/login?" + AUTHORIZE_PARAMS);

        assertEquals(200, page.statusCode());
        String params = AUTHORIZE_PARAMS.replace("&", "&amp;");
        assertTrue(page.body().contains("method=\"post\" action=\"" + gateway.base + "/magic-link/login?" + params + "\""), page.body());
        assertTrue(page.body().contains("href=\"" + gateway.base + "/login?" + params + "\""), page.body());
    }

    @Test
    void emailsALinkToAKnownUser() throws Exception {
        HttpResponse<String> page = gateway.requestLink(browser(), "alice@example.com");

        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains(SENT));
        String link = gateway.lastLink("alice@example.com");
        assertTrue(link.startsWith(gateway.base + "/magic-link/auth?token="), link);
        assertTrue(link.endsWith("&response_type=code&redirect_uri=https%3A%2F%2Fapp.example.com%2Fcb&client_id=app"), link);
    }

    @Test
    void signsInWithTheLinkInTheSameSession() throws Exception {
        HttpResponse<String> redirect = gateway.signIn(browser(), "alice@example.com");

        assertEquals(302, redirect.statusCode());
        assertEquals(gateway.base + "/oauth/authorize?response_type=code&redirect_uri=https%3A%2F%2Fapp.example.com%2Fcb&client_id=app",
                redirect.headers().firstValue("Location").orElseThrow());

        // An authorize request may leave out redirect_uri, and so do the link and the redirect.
        HttpClient browser = browser();
        String params = "client_id=app&response_type=code";
        get(browser, gateway.base + "/magic-link/login?" + params);
        post(browser, gateway.base + "/magic-link/login?" + params, "email=alice@example.com");
        assertEquals(gateway.base + "/oauth/authorize?response_type=code&client_id=app",
                get(browser, gateway.lastLink("alice@example.com")).headers().firstValue("Location").orElseThrow());
    }

    @Test
    void pageIsRefusedWhenMagicLinkIsOffOrTheClientIsNotKnown() throws Exception {
        // The partner client turns magic link off in its own login settings.
        assertEquals(503, get(browser(), gateway.base + "/magic-link/login?client_id=partner").statusCode());
        assertEquals(400, get(browser(), gateway.base + "/magic-link/login?client_id=unknown").statusCode());
        assertEquals(400, get(browser(), gateway.base + "/magic-link/login").statusCode());
    }

    @Test
    void emptyOrMalformedEmailRedirectsToTheErrorPage() throws Exception {
        for (String email : List.of("", "not-an-email")) {
            HttpResponse<String> redirect = gateway.requestLink(browser(), email);

            assertEquals(302, redirect.statusCode());
            String location = redirect.headers().firstValue("Location").orElseThrow();
            assertTrue(location.startsWith(gateway.base + "/magic-link/login?" + AUTHORIZE_PARAMS + "&error=invalid_request&error_description="), location);
            assertTrue(get(browser(), location).body().contains("is not a valid email"));
        }
    }

    @Test
    void usersThatCannotSignInGetTheSamePageAndNoEmail() throws Exception {
        for (String email : List.of("nobody@example.com", "bob@example.com", "carol@example.com", "shared@example.com")) {
            HttpResponse<String> page = gateway.requestLink(browser(), email);

            assertEquals(200, page.statusCode(), email);
            assertTrue(page.body().contains(SENT), email);
            assertNull(gateway.lastLink(email), email);
        }
        // Shared by dave (of this client) and dana (of another): dave is chosen.
        gateway.requestLink(browser(), "team@example.com");
        assertNotNull(gateway.lastLink("team@example.com"));
    }

    @Test
    void failedLinksShowTheErrorAndOfferANewLink() throws Exception {
        HttpClient browser = browser();
        gateway.requestLink(browser, "alice@example.com");
        String link = gateway.lastLink("alice@example.com");

        assertError(get(browser(), link), "Magic link was opened in a different session");

        // The login must come at least a second after the link was issued to spend it.
        Thread.sleep(1100);
        assertEquals(302, get(browser, link).statusCode());
        assertError(get(browser, link), "Magic link has already been used");

        SignedTokens tokens = new SignedTokens(configuration.getString("secret"), "test");
        String sessionId = ((CookieManager) browser.cookieHandler().orElseThrow()).getCookieStore().getCookies().getFirst().getValue();
        String expired = tokens.sign(new JWTClaimsSet.Builder().subject("u-alice").claim("session_id", sessionId), -120);
        assertError(get(browser, gateway.base + "/magic-link/auth?token=" + expired + "&" + AUTHORIZE_PARAMS), "Token is expired");

        String removedUser = tokens.sign(new JWTClaimsSet.Builder().subject("u-removed").claim("session_id", sessionId), 60);
        // The audits are printed on the log: one failed attempt leaves one.
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertError(get(browser, gateway.base + "/magic-link/auth?token=" + removedUser + "&" + AUTHORIZE_PARAMS), "The magic link is invalid");
        } finally {
            System.setErr(stderr);
        }
        assertEquals(1, log.toString().lines().filter(line -> line.contains("Audit type=USER_LOGIN status=FAILURE")).count(), log.toString());
    }

    private void assertError(HttpResponse<String> page, String description) {
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains(description), page.body());
        assertTrue(page.body().contains("action=\"" + gateway.base + "/magic-link/login?"), page.body());
    }
}
