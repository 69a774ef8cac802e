// Stand-in for the gateway's mail: prints each magic link email (recipient and link) on the log instead of sending it.
package standin.host;

import com.nimbusds.jwt.JWTClaimsSet;

import io.gravitee.am.gateway.handler.common.email.EmailService;
import io.gravitee.am.model.Template;
import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.netty.handler.codec.http.QueryStringEncoder;
import io.vertx.core.MultiMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingEmailService implements EmailService {

    private static final Logger log = LoggerFactory.getLogger(LoggingEmailService.class);
    private static final long MAGIC_LINK_SECONDS = 600;

    private final String domainUrl;
    private final SignedTokens tokens;
    /** The mailbox: the last link each recipient was sent. */
    private final Map<String, String> lastLinks = new ConcurrentHashMap<>();

    public LoggingEmailService(String domainUrl, SignedTokens tokens) {
        this.domainUrl = domainUrl;
        this.tokens = tokens;
    }

    /**
     * Sends the magic link: a token for the user tied to the session of the request, and the
     * client's parameters.
     */
    @Override
    public void asyncSend(Template template, User user, Client client, MultiMap params) {
        String token = tokens.sign(new JWTClaimsSet.Builder().subject(user.getId()).claim("session_id", params.get("session_id")), MAGIC_LINK_SECONDS);
        QueryStringEncoder link = new QueryStringEncoder(domainUrl + "/magic-link/auth");
        link.addParam("token", token);
        params.forEach((name, value) -> {
            if (!"session_id".equals(name) && value != null) {
                link.addParam(name, value);
            }
        });
        lastLinks.put(user.getEmail(), link.toString());
        log.info("{} email to {}: {}", template, user.getEmail(), link);
    }

    public String lastLink(String recipient) {
        return lastLinks.get(recipient);
    }
}
