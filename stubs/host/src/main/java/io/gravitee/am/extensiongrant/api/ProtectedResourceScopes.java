// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

import java.util.Set;

public record ProtectedResourceScopes(Set<String> scopes, Set<String> parameterizedScopes) {
}
