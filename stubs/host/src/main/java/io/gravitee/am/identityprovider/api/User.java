// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.identityprovider.api;

import java.util.Map;

public interface User {

    String getId();

    String getUsername();

    String getEmail();

    Map<String, Object> getAdditionalInformation();
}
