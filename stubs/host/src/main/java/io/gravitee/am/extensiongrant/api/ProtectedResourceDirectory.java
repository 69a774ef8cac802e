// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

import java.util.Optional;

public interface ProtectedResourceDirectory {

    Optional<ProtectedResourceScopes> findByIdentifier(String identifier);
}
