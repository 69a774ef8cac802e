/*
 * Gates request handling on an AuthZEN decision from an external PDP. onRequest resolves the
 * subject id, builds the evaluation body with PdpRequestFactory and lets the configured
 * PdpRequestAuth decorate the request. It then POSTs the body through a lazily created, shared
 * WebClient and maps the parsed Decision onto the policy chain. A permit continues the chain and
 * stores the decision for audit, and a deny fails with 403 and DENIED_KEY. Any error along the
 * way, including timeouts, token failures and expression errors after the subject, fails with 503.
 */
package com.mineza.am.policy.authzen;

import com.mineza.am.policy.authzen.configuration.AuthZenPolicyConfiguration;
import com.mineza.am.policy.authzen.request.PdpRequest;
import com.mineza.am.policy.authzen.request.PdpRequestAuth;
import com.mineza.am.policy.authzen.request.PdpRequestDomainClientAuth;
import com.mineza.am.policy.authzen.request.PdpRequestFactory;
import com.mineza.am.policy.authzen.response.AuditLogEnricher;
import com.mineza.am.policy.authzen.response.Decision;
import com.mineza.am.policy.authzen.response.PdpResponseReader;

import io.gravitee.am.service.http.WebClientBuilder;
import io.gravitee.common.http.HttpStatusCode;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.ExecutionContext;
import io.gravitee.gateway.api.Request;
import io.gravitee.gateway.api.Response;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.policy.api.PolicyChain;
import io.gravitee.policy.api.PolicyResult;
import io.gravitee.policy.api.annotations.OnRequest;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.HttpRequest;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.core.env.Environment;

public class AuthZenPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthZenPolicy.class);

    /**
     * Body of the 503 sent on any evaluation error, independent of the configured error message.
     */
    static final String UNAVAILABLE_MESSAGE = "Authorization service unavailable";
    /**
     * Attached only to the 403 for an explicit PDP denial; the empty-subject 403 from deny carries
     * no key.
     */
    static final String DENIED_KEY          = "AUTHZEN_ACCESS_DENIED";

    private static final String CONNECT_TIMEOUT_PROPERTY = "httpClient.timeout";
    private static final String READ_TIMEOUT_PROPERTY    = "httpClient.readTimeout";
    /**
     * Defaults in milliseconds, used when the environment does not define the matching property.
     */
    private static final int    DEFAULT_CONNECT_TIMEOUT  = 10000;
    private static final long   DEFAULT_READ_TIMEOUT     = 5000L;

    private final AuthZenPolicyConfiguration configuration;
    private final PdpRequestAuth pdpRequestAuth;

    /**
     * Set once by createWebClient and then reused by every request of this policy instance;
     * volatile so the double-checked lazy init publishes it to other threads.
     */
    private volatile WebClient webClient;
    /**
     * Written before webClient is assigned, so a thread that sees a non-null webClient also sees
     * this value; it stays zero until the first PDP call.
     */
    private volatile long readTimeout;

    public AuthZenPolicy(AuthZenPolicyConfiguration configuration) {
        this.configuration = configuration;
        // The strategy is picked once here, so the token cache inside PdpRequestDomainClientAuth
        // is shared by all requests this instance handles.
        this.pdpRequestAuth = switch (configuration.getPdp().getAuthType()) {
            case NONE -> new PdpRequestAuth.NoAuthPdpRequest();
            case DOMAIN_OAUTH_CLIENT -> new PdpRequestDomainClientAuth(configuration.getPdp().getDomainOAuthClient());
        };
    }

    @OnRequest
    public void onRequest(Request request, Response response, ExecutionContext context, PolicyChain policyChain) {
        final TemplateEngine templateEngine = context.getTemplateEngine();

        // resolved on the calling thread, before any async work
        final String subjectId = evaluateSubjectId(templateEngine);
        // A blank or unresolvable subject is denied at once with 403, and the PDP is never called.
        if (subjectId == null || subjectId.isBlank()) {
            log.debug("AuthZEN subject id is empty, access denied");
            deny(policyChain);
            return;
        }

        // Deferred so the factory runs only on subscription; an expression error while resolving
        // resource, action or context entries becomes an error signal and ends in the 503 branch
        // instead of throwing out of onRequest.
        Single.defer(() -> {
            PdpRequestFactory pdpRequestFactory = new PdpRequestFactory(configuration.getAuthzenRequest(), templateEngine);
            return callPdp(context, pdpRequestFactory.buildRequest(subjectId));
        }).subscribe(
                decision -> {
                    if (decision.permitted()) {
                        // Audit data is stored only for permits; denials pass their parameters
                        // inside the failure result instead.
                        AuditLogEnricher.storeDecision(context, decision);
                        policyChain.doNext(request, response);
                    } else {
                        policyChain.failWith(PolicyResult.failure(
                                DENIED_KEY,
                                HttpStatusCode.FORBIDDEN_403,
                                configuration.getErrorMessage(),
                                AuditLogEnricher.denialParameters(context, decision)
                        ));
                    }
                },
                error -> {
                    log.warn("AuthZEN evaluation failed", error);
                    policyChain.failWith(PolicyResult.failure(HttpStatusCode.SERVICE_UNAVAILABLE_503, UNAVAILABLE_MESSAGE));
                }
        );
    }

    private void deny(PolicyChain policyChain) {
        policyChain.failWith(PolicyResult.failure(HttpStatusCode.FORBIDDEN_403, configuration.getErrorMessage()));
    }

    /**
     * Any exception from the expression becomes null, which onRequest treats the same as an empty
     * subject.
     */
    private String evaluateSubjectId(TemplateEngine templateEngine) {
        try {
            return templateEngine.getValue(configuration.getAuthzenRequest().getSubjectId(), String.class);
        } catch (Exception e) {
            log.debug("AuthZEN subject id cannot be resolved: {}", e.getMessage());
            return null;
        }
    }

    private Single<Decision> callPdp(ExecutionContext context, PdpRequest body) {
        // webClient(context) runs before readTimeout is read below, which guarantees the timeout
        // has already been loaded from the environment.
        HttpRequest<Buffer> pdpRequest = webClient(context).postAbs(configuration.getPdp().getUrl());

        // Two timeouts apply, both in milliseconds: one on the HTTP send alone and an outer one
        // that also covers token acquisition. With the default 5000, a token fetch taking 4 s
        // leaves about 1 s for the PDP call before the outer timeout fires.
        return pdpRequestAuth.withAuth(context, pdpRequest)
                .flatMap(authenticated -> authenticated.timeout(readTimeout).rxSendJson(body))
                .timeout(readTimeout, TimeUnit.MILLISECONDS)
                .map(PdpResponseReader::parseDecision);
    }

    /**
     * Built lazily because the Vert.x instance and Environment come from the execution context,
     * which the constructor does not have.
     */
    private WebClient webClient(ExecutionContext context) {
        if (webClient == null) {
            synchronized (this) {
                if (webClient == null) {
                    webClient = createWebClient(context);
                }
            }
        }
        return webClient;
    }

    private WebClient createWebClient(ExecutionContext context) {
        final Environment environment = context.getComponent(Environment.class);
        final WebClientOptions options = new WebClientOptions()
                .setKeepAlive(true)
                .setTcpKeepAlive(true)
                .setSsl("https".equalsIgnoreCase(URI.create(configuration.getPdp().getUrl()).getScheme()))
                .setConnectTimeout(environment.getProperty(CONNECT_TIMEOUT_PROPERTY, Integer.class, DEFAULT_CONNECT_TIMEOUT));
        readTimeout = environment.getProperty(READ_TIMEOUT_PROPERTY, Long.class, DEFAULT_READ_TIMEOUT);

        return new WebClientBuilder(environment).createWebClient(
                context.getComponent(Vertx.class),
                options,
                configuration.getPdp().getUrl());
    }
}
