/*
 * Turns a PDP HTTP response into a Decision, throwing IllegalStateException for non-2xx statuses
 * and for bodies without a boolean decision.
 */
package com.mineza.am.policy.authzen.response;

import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.ext.web.client.HttpResponse;

import java.util.Map;

public class PdpResponseReader {

    public static Decision parseDecision(HttpResponse<?> response) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("PDP responded with status " + response.statusCode());
        }

        JsonObject body = response.bodyAsJsonObject();
        // A string such as "true" is rejected too.
        if (!(body.getValue("decision") instanceof Boolean decision)) {
            throw new IllegalStateException("PDP response has no boolean decision");
        }

        // A missing or non-object context gives null, not an empty map.
        Map<String, Object> context = body.getValue("context") instanceof JsonObject value
            ? value.getMap() : null;
        return new Decision(decision, context);
    }
}
