/*
 * Turns the request configuration into a PdpRequest, resolving each configured string through the
 * request's template engine. The subject id arrives already resolved from AuthZenPolicy.
 */
package com.mineza.am.policy.authzen.request;

import com.mineza.am.policy.authzen.configuration.AuthZenRequestConfiguration;
import com.mineza.am.policy.authzen.configuration.ContextEntry;

import io.gravitee.el.TemplateEngine;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PdpRequestFactory {

    private final AuthZenRequestConfiguration cfg;
    private final TemplateEngine templateEngine;

    public PdpRequest buildRequest(String subjectId) {
        return PdpRequest
                .builder()
                .subject(PdpRequest.Subject.of(resolve(cfg.getSubjectType()), subjectId))
                .resource(PdpRequest.Resource.of(resolve(cfg.getResourceType()), resolve(cfg.getResourceId())))
                .action(PdpRequest.Action.of(resolve(cfg.getActionName())))
                .context(setupContext())
                .build();
    }

    private Map<String, Object> setupContext() {
        Map<String, Object> ctx = new HashMap<>();
        // A null entry list yields an empty context map; a repeated key keeps the value of its
        // last entry.
        if (cfg.getContextEntries() != null) {
            for (ContextEntry entry : cfg.getContextEntries()) {
                ctx.put(entry.getKey(), resolve(entry.getValue()));
            }
        }
        return ctx;
    }

    private String resolve(String expression) {
        // Null fields stay null and never reach the template engine, so an unset actionName yields
        // an action whose name is null.
        return expression == null ? null : templateEngine.getValue(expression, String.class);
    }
}
