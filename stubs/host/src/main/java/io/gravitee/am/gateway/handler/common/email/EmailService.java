// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.email;

import io.gravitee.am.model.Template;
import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.vertx.core.MultiMap;

public interface EmailService {

    void asyncSend(Template template, User user, Client client, MultiMap params);
}
