/*
 * Runs the sample gateway with its POST_LOGIN policy pointed at a scripted PDP, which records each
 * call's Authorization header and replies with whatever pdpStatus and pdpAnswer hold, so a test
 * can make the PDP fail or answer badly. A call without the header is recorded as "null". A
 * sign-in must redirect to /oauth/authorize on a permit and give 403 on a denial. It must give 503
 * on an error status, a non-boolean decision, an unreachable PDP or an unknown domain client, and
 * the last case must not call the PDP at all.
 */
package standin.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.gateway.TestGateway.browser;

import com.nimbusds.jwt.SignedJWT;

import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 5-6: the AuthZEN policy in the POST_LOGIN flow of a magic link sign-in.
 */
class AuthZenPolicyTest {

    private final Vertx vertx = Vertx.vertx();
    private final List<TestGateway> gateways = new ArrayList<>();
    /** The Authorization header of each call to the scripted PDP. */
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private volatile int pdpStatus = 200;
    private volatile String pdpAnswer = "{\"decision\": true}";
    private String scriptedPdp;

    @BeforeEach
    void startScriptedPdp() {
        int port = vertx.createHttpServer().requestHandler(request -> {
            authorizations.add(String.valueOf(request.getHeader("Authorization")));
            request.response().setStatusCode(pdpStatus).putHeader("Content-Type", "application/json").end(pdpAnswer);
        }).rxListen(0, "127.0.0.1").blockingGet().actualPort();
        scriptedPdp = "http://127.0.0.1:" + port + "/access/v1/evaluation";
    }

    @AfterEach
    void stop() {
        gateways.forEach(TestGateway::close);
        vertx.close().blockingAwait();
    }

    @Test
    void signInGoesOnWhenThePdpPermitsAndFailsWhenItDenies() throws Exception {
        JsonObject rules = new JsonObject(Files.readString(Path.of("sample-pdp-rules.json")));
        int port = StandInPdp.start(vertx, 0, rules.getJsonArray("rules")).blockingGet().actualPort();
        TestGateway gateway = gateway(policy -> policy.getJsonObject("pdp").put("url", "http://127.0.0.1:" + port + "/access/v1/evaluation"));

        HttpResponse<String> permitted = gateway.signIn(browser(), "alice@example.com");
        assertEquals(302, permitted.statusCode());
        assertTrue(permitted.headers().firstValue("Location").orElseThrow().startsWith(gateway.base + "/oauth/authorize?"));

        HttpResponse<String> denied = gateway.signIn(browser(), "mallory@example.com");
        assertEquals(403, denied.statusCode());
        assertEquals("AUTHZEN_ACCESS_DENIED: Access denied", denied.body());
    }

    @Test
    void pdpCallCarriesATokenOfTheDomainClientReusedAcrossSignIns() throws Exception {
        TestGateway gateway = gateway(policy -> { });
        gateway.signIn(browser(), "alice@example.com");
        gateway.signIn(browser(), "team@example.com");

        assertEquals(2, authorizations.size());
        assertEquals(authorizations.get(0), authorizations.get(1));
        assertTrue(authorizations.get(0).startsWith("Bearer "));
        assertEquals("pdp-client", SignedJWT.parse(authorizations.get(0).substring(7)).getJWTClaimsSet().getSubject());

        authorizations.clear();
        assertEquals(302, gateway(policy -> policy.getJsonObject("pdp").put("authType", "NONE")).signIn(browser(), "alice@example.com").statusCode());
        assertEquals(List.of("null"), authorizations);
    }

    @Test
    void pdpThatCannotBeAskedOrAnswersBadlyFailsWith503() throws Exception {
        pdpStatus = 500;
        assertUnavailable(gateway(policy -> { }));
        pdpStatus = 200;
        pdpAnswer = "{\"decision\": \"true\"}";
        assertUnavailable(gateway(policy -> { }));
        assertUnavailable(gateway(policy -> policy.getJsonObject("pdp").put("url", "http://127.0.0.1:1/access/v1/evaluation")));

        authorizations.clear();
        assertUnavailable(gateway(policy -> policy.getJsonObject("pdp").put("domainOAuthClient", new JsonObject().put("clientId", "unknown"))));
        assertEquals(List.of(), authorizations);
    }

    @Test
    void blankSubjectIsDeniedWithoutAskingThePdp() throws Exception {
        // alice has no display name
        TestGateway gateway = gateway(policy -> policy.getJsonObject("authzenRequest").put("subjectId", "{#context.attributes['user'].displayName}"));

        HttpResponse<String> denied = gateway.signIn(browser(), "alice@example.com");

        assertEquals(403, denied.statusCode());
        assertEquals("Access denied", denied.body());
        assertEquals(List.of(), authorizations);
    }

    private void assertUnavailable(TestGateway gateway) throws Exception {
        HttpResponse<String> response = gateway.signIn(browser(), "alice@example.com");
        assertEquals(503, response.statusCode());
        assertEquals("Authorization service unavailable", response.body());
    }

    /** The sample gateway, its policy pointed at the scripted PDP, then changed. */
    private TestGateway gateway(Consumer<JsonObject> change) throws Exception {
        JsonObject configuration = TestGateway.sampleConfiguration();
        JsonObject policy = configuration.getJsonObject("flows").getJsonArray("POST_LOGIN").getJsonObject(0).getJsonObject("configuration");
        policy.getJsonObject("pdp").put("url", scriptedPdp);
        change.accept(policy);
        TestGateway gateway = new TestGateway(configuration);
        gateways.add(gateway);
        return gateway;
    }
}
