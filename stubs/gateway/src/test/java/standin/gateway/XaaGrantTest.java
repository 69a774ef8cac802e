/*
 * Starts one TestGateway on a free port that trusts two issuers. Each test posts jwt-bearer token
 * requests built from a signed assertion, changing its default claims or adding form parameters.
 * It then checks either the 200 result or the 400 error code that comes back.
 */
package standin.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.gateway.TestGateway.browser;
import static standin.gateway.TestGateway.post;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 4: ID-JAG redemption at the token endpoint, with the rules that it rests on.
 */
class XaaGrantTest {

    private static final String IDP = "https://idp.example.com";
    private static final String MCP = "https://mcp.example.com";

    private static RSAKey idpKey;
    private static TestGateway gateway;
    private static String domainIssuer;

    @BeforeAll
    static void start() throws Exception {
        idpKey = new RSAKeyGenerator(2048).keyID("test-idp").generate();
        int port;
        // Port 0 lets the system pick a free port, which is read before the socket closes, so the
        // issuer URL that embeds the port is known before the gateway binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        domainIssuer = "http://localhost:" + port + "/demo/oidc";
        JsonObject jwks = new JsonObject(new JWKSet(idpKey.toPublicJWK()).toString());
        JsonObject configuration = TestGateway.sampleConfiguration().put("port", port);
        configuration.put("trustedIssuers", new JsonArray()
                .add(new JsonObject().put("issuer", IDP).put("identityProvider", "corporate-idp").put("jwks", jwks))
                .add(new JsonObject().put("issuer", domainIssuer).put("identityProvider", "self").put("jwks", jwks)));
        gateway = new TestGateway(configuration);
    }

    @AfterAll
    static void stop() {
        gateway.close();
    }

    @Test
    void redeemsAnIdJagForTheResourceAndScopes() throws Exception {
        JsonObject result = ok(redeem(assertion(claims -> claims), ""));

        assertEquals(new JsonObject().put("id", "u-alice").put("username", "alice").put("email", "alice@example.com")
                .put("additionalInformation", new JsonObject().put("sub", "u-alice").put("preferred_username", "alice").put("email", "alice@example.com")),
                result.getJsonObject("endUser"));
        assertEquals("corporate-idp", result.getString("identityProvider"));
        assertEquals(MCP, result.getString("resource"));
        assertEquals(List.of("files:report", "read"), result.getJsonArray("scopes").stream().sorted().toList());
        assertEquals(new JsonArray().add(new JsonObject().put("userAttribute", "email").put("claim", "email")), result.getJsonArray("bindingCriteria"));
    }

    @Test
    void rejectsAssertionsFromUntrustedIssuersOrWithBadSignatures() throws Exception {
        assertError("invalid_grant", redeem(assertion(claims -> claims.issuer("https://evil.example.com")), ""));
        assertError("invalid_grant", redeem(assertion(claims -> claims.issuer(null)), ""));
        assertError("invalid_grant", redeem(assertion(claims -> claims.expirationTime(new Date(System.currentTimeMillis() - 120_000))), ""));
        String[] parts = assertion(claims -> claims).split("\\.");
        // Joins the header and signature of one token with the payload of another, so only the
        // signature check can reject it.
        String forged = parts[0] + "." + assertion(claims -> claims.subject("u-mallory")).split("\\.")[1] + "." + parts[2];
        assertError("invalid_grant", redeem(forged, ""));
    }

    @Test
    void takesOnlyIdJagRequests() throws Exception {
        assertError("unsupported_grant_type", redeem(sign(new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT).build(), claims -> claims), ""));
        assertError("unsupported_grant_type", post(browser(), gateway.base + "/oauth/token", "grant_type=password&client_id=app"));
    }

    @Test
    void rejectsRedemptionsThatAreNotForThisDomainAndClient() throws Exception {
        // Both trusted issuers publish the same key, so this assertion's signature verifies, and
        // only its issuer differs from the default.
        assertError("invalid_grant", redeem(assertion(claims -> claims.issuer(domainIssuer)), ""));
        assertError("invalid_grant", redeem(assertion(claims -> claims.audience("https://other.example.com/oidc")), ""));
        assertError("invalid_grant", redeem(assertion(claims -> claims.audience(List.of(domainIssuer, "https://other.example.com/oidc"))), ""));
        assertError("invalid_grant", redeem(assertion(claims -> claims.claim("client_id", "partner")), ""));
        assertError("invalid_grant", post(browser(), gateway.base + "/oauth/token",
                "grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&assertion=" + assertion(claims -> claims)));
    }

    @Test
    void bindsExactlyOneProtectedResource() throws Exception {
        assertError("invalid_target", redeem(assertion(claims -> claims.claim("resource", null)), ""));
        assertError("invalid_target", redeem(assertion(claims -> claims), "&resource=" + enc(MCP) + "&resource=" + enc("https://other.example.com")));
        assertError("invalid_target", redeem(assertion(claims -> claims), "&resource=" + enc("https://other.example.com")));
        assertError("invalid_target", redeem(assertion(claims -> claims.claim("resource", "https://unprotected.example.com")), ""));
        assertEquals(MCP, ok(redeem(assertion(claims -> claims.claim("resource", null)), "&resource=" + enc(MCP))).getString("resource"));
    }

    @Test
    void grantsOnlyScopesTheResourceTheClientAndTheAssertionAllow() throws Exception {
        assertError("invalid_scope", redeem(assertion(claims -> claims.claim("scope", "read admin")), ""));
        assertError("invalid_scope", redeem(assertion(claims -> claims.claim("scope", "read:all")), ""));
        assertError("invalid_scope", redeem(assertion(claims -> claims.claim("scope", List.of("read"))), ""));
        assertError("invalid_scope", redeem(assertion(claims -> claims), "&scope=read+write"));
        assertEquals(List.of("read"), ok(redeem(assertion(claims -> claims), "&scope=read")).getJsonArray("scopes").getList());
        // The partner client is not given the read scope.
        assertError("invalid_scope", post(browser(), gateway.base + "/oauth/token",
                "grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&client_id=partner&assertion="
                        + assertion(claims -> claims.claim("client_id", "partner").claim("scope", "read"))));
    }

    private static String assertion(UnaryOperator<JWTClaimsSet.Builder> change) throws Exception {
        return sign(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(idpKey.getKeyID()).type(new JOSEObjectType("oauth-id-jag+jwt")).build(), change);
    }

    private static String sign(JWSHeader header, UnaryOperator<JWTClaimsSet.Builder> change) throws Exception {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(IDP).audience(domainIssuer).subject("u-alice")
                .claim("client_id", "app").claim("preferred_username", "alice").claim("email", "alice@example.com")
                .claim("resource", MCP).claim("scope", "read files:report")
                .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 300_000));
        SignedJWT jwt = new SignedJWT(header, change.apply(claims).build());
        jwt.sign(new RSASSASigner(idpKey));
        return jwt.serialize();
    }

    private static HttpResponse<String> redeem(String assertion, String extra) throws Exception {
        return post(browser(), gateway.base + "/oauth/token",
                "grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&client_id=app&assertion=" + assertion + extra);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static JsonObject ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new JsonObject(response.body());
    }

    private static void assertError(String error, HttpResponse<String> response) {
        assertEquals(400, response.statusCode(), response.body());
        assertEquals(error, new JsonObject(response.body()).getString("error"), response.body());
    }
}
