// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.vertx.web.handler;

import io.gravitee.am.common.policy.ExtensionPoint;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.ExecutionContext;
import io.gravitee.gateway.api.Request;
import io.gravitee.gateway.api.Response;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.policy.api.PolicyChain;
import io.gravitee.policy.api.PolicyResult;
import io.gravitee.policy.api.annotations.OnRequest;
import io.vertx.core.Handler;
import io.vertx.ext.web.handler.HttpException;
import io.vertx.rxjava3.core.Context;
import io.vertx.rxjava3.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;

/**
 * Runs the policies of a flow, one after the other, before the request goes on. Each policy's
 * {@link OnRequest} method gets an execution context holding the request's user and client; a
 * policy that fails ends the request with the status and message of its result. The audit data
 * that the policies leave is printed on the log, the stand-in's audit trail.
 */
public class PolicyChainHandler {

    private static final Logger log = LoggerFactory.getLogger(PolicyChainHandler.class);

    private final Map<ExtensionPoint, List<Object>> policies;
    private final BeanFactory components;

    public PolicyChainHandler(Map<ExtensionPoint, List<Object>> policies, BeanFactory components) {
        this.policies = policies;
        this.components = components;
    }

    public Handler<RoutingContext> create(ExtensionPoint extensionPoint) {
        return context -> run(extensionPoint, policies.getOrDefault(extensionPoint, List.of()), 0, new PolicyExecutionContext(context, components), context, context.vertx().getOrCreateContext());
    }

    private void run(ExtensionPoint extensionPoint, List<Object> flow, int index, ExecutionContext executionContext, RoutingContext context, Context eventLoop) {
        if (index == flow.size()) {
            if (executionContext.getAttribute("policyAuditData") != null) {
                log.info("Policy audit extensionPoint={} data={}", extensionPoint, executionContext.getAttribute("policyAuditData"));
            }
            context.next();
            return;
        }
        PolicyChain chain = new PolicyChain() {
            @Override
            public void doNext(Request request, Response response) {
                eventLoop.runOnContext(v -> run(extensionPoint, flow, index + 1, executionContext, context, eventLoop));
            }

            @Override
            public void failWith(PolicyResult result) {
                if (result.parameters() != null && !result.parameters().isEmpty()) {
                    log.info("Policy audit extensionPoint={} data={}", extensionPoint, result.parameters());
                }
                String message = result.key() == null ? result.message() : result.key() + ": " + result.message();
                eventLoop.runOnContext(v -> context.fail(new HttpException(result.statusCode(), message)));
            }

            @Override
            public void streamFailWith(PolicyResult result) {
                failWith(result);
            }
        };
        Object policy = flow.get(index);
        try {
            Method onRequest = Arrays.stream(policy.getClass().getMethods())
                    .filter(method -> method.isAnnotationPresent(OnRequest.class))
                    .findFirst().orElseThrow(() -> new IllegalStateException(policy.getClass() + " has no @OnRequest method"));
            // The stand-in builds no gateway Request or Response: those parameters get null.
            Object[] arguments = Arrays.stream(onRequest.getParameterTypes())
                    .map(type -> type == ExecutionContext.class ? executionContext : type == PolicyChain.class ? chain : null)
                    .toArray();
            onRequest.invoke(policy, arguments);
        } catch (ReflectiveOperationException | RuntimeException e) {
            context.fail(e);
        }
    }

    private static final class PolicyExecutionContext implements ExecutionContext {

        private final Map<String, Object> attributes = new HashMap<>();
        private final BeanFactory components;
        private final TemplateEngine templateEngine = TemplateEngine.templateEngine();

        PolicyExecutionContext(RoutingContext context, BeanFactory components) {
            this.components = components;
            attributes.put("user", context.get("user"));
            attributes.put("client", context.get("client"));
            templateEngine.getTemplateContext().setVariable("context", this);
        }

        @Override
        public Request request() {
            // In this stub a policy that asks for the request gets null, unlike the gateway, whose
            // execution context carries the incoming request. A policy that reads headers or
            // parameters from it sees null here.
            return null;
        }

        @Override
        public Response response() {
            // This stub also gives null for the response, where the gateway hands policies the
            // response they may write to.
            return null;
        }

        @Override
        public <T> T getComponent(Class<T> componentClass) {
            return components.getBean(componentClass);
        }

        @Override
        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        @Override
        public void removeAttribute(String name) {
            attributes.remove(name);
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            return Collections.enumeration(attributes.keySet());
        }

        @Override
        public Map<String, Object> getAttributes() {
            return attributes;
        }

        @Override
        public TemplateEngine getTemplateEngine() {
            return templateEngine;
        }

        @Override
        public Tracer getTracer() {
            return null;
        }
    }
}
