/*
 * Records a PDP decision on the gateway execution context for auditing. storeDecision also saves
 * the decision's context under its own attribute. Both storeDecision and denialParameters build
 * audit data by copying any existing policyAuditData map and adding an AUTHZEN entry.
 */
package com.mineza.am.policy.authzen.response;

import io.gravitee.gateway.api.ExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class AuditLogEnricher {

    public static final String CONTEXT_ATTRIBUTE = "authzen.context";

    public static final String AUDIT_ENTRY = "AUTHZEN";

    public static void storeDecision(ExecutionContext context, Decision decision) {
        if (decision.context() != null) {
            context.setAttribute(CONTEXT_ATTRIBUTE, decision.context());
        }
        // Overwrites the attribute with a merged copy, so entries already stored by other policies
        // survive.
        context.setAttribute("policyAuditData", auditData(context, decision));
    }

    public static Map<String, Object> denialParameters(ExecutionContext context, Decision decision) {
        return Map.of("policyAuditData", auditData(context, decision));
    }

    private static Map<String, Object> auditData(ExecutionContext context, Decision decision) {
        Map<String, Object> auditEntry = new HashMap<>();
        auditEntry.put("decision", decision.permitted());
        if (decision.context() != null) {
            auditEntry.put("context", decision.context());
        }

        // Keep audit data already stored by other policies
        Map<String, Object> auditData = new HashMap<>();
        // Keys are turned into strings, and a value that is not a Map is ignored, so the merge
        // starts from an empty map.
        if (context.getAttribute("policyAuditData") instanceof Map<?, ?> existing) {
            existing.forEach((key, value) -> auditData.put(String.valueOf(key), value));
        }
        // Replaces any AUTHZEN entry already present.
        auditData.put(AUDIT_ENTRY, auditEntry);
        return auditData;
    }
}
