// Stand-in for an AuthZEN policy decision point: decides each evaluation from a JSON rules file.
package standin.gateway;

import io.reactivex.rxjava3.core.Single;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpServer;
import io.vertx.rxjava3.ext.web.Router;
import io.vertx.rxjava3.ext.web.handler.BodyHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST /access/v1/evaluation answers {"decision": …, "context": {the rule that matched}}. The first
 * rule whose subject, action, resourceType and resourceId equal the request's (a field a rule
 * leaves out matches anything) decides; without one the answer is a denial.
 */
public class StandInPdp {

    private static final Logger log = LoggerFactory.getLogger(StandInPdp.class);

    public static void main(String[] args) throws Exception {
        JsonArray rules = new JsonObject(Files.readString(Path.of(args[1]))).getJsonArray("rules");
        int port = start(Vertx.vertx(), Integer.parseInt(args[0]), rules).blockingGet().actualPort();
        log.info("PDP listening on http://127.0.0.1:{}/access/v1/evaluation", port);
    }

    public static Single<HttpServer> start(Vertx vertx, int port, JsonArray rules) {
        Router router = Router.router(vertx);
        router.post("/access/v1/evaluation").handler(BodyHandler.create()).handler(context -> {
            JsonObject evaluation = context.body().asJsonObject();
            String authorization = context.request().getHeader("Authorization");
            log.info("Evaluation {} bearer token: {}", evaluation.encode(),
                    authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "none");
            JsonObject rule = rules.stream().map(JsonObject.class::cast).filter(candidate -> matches(candidate, evaluation)).findFirst().orElse(null);
            JsonObject decision = new JsonObject().put("decision", rule != null && rule.getBoolean("decision", false));
            context.json(rule == null ? decision : decision.put("context", rule)).subscribe();
        });
        return vertx.createHttpServer().requestHandler(router).rxListen(port, "127.0.0.1");
    }

    /**
     * Only the subject id, action name and resource type and id are compared, so the evaluation's
     * context and any other subject or resource fields are ignored, whereas an AuthZEN PDP may
     * decide on all of them.
     */
    private static boolean matches(JsonObject rule, JsonObject evaluation) {
        return field(rule, "subject", evaluation, "subject", "id")
                && field(rule, "action", evaluation, "action", "name")
                && field(rule, "resourceType", evaluation, "resource", "type")
                && field(rule, "resourceId", evaluation, "resource", "id");
    }

    private static boolean field(JsonObject rule, String name, JsonObject evaluation, String part, String key) {
        JsonObject value = evaluation.getJsonObject(part);
        return !rule.containsKey(name) || value != null && rule.getString(name).equals(value.getString(key));
    }
}
