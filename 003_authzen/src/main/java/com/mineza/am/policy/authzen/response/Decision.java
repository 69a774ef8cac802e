/*
 * Holds a PDP verdict and its optional context map, which may be null.
 */
package com.mineza.am.policy.authzen.response;

import java.util.Map;

public record Decision(boolean permitted, Map<String, Object> context) {
}
