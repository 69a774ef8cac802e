// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

import io.reactivex.rxjava3.core.Maybe;

public interface ExtensionGrantProvider {

    boolean supports(ExtensionGrantRequest request);

    boolean supportsRefreshToken();

    Maybe<ExtensionGrantResult> grant(ExtensionGrantRequest request);
}
