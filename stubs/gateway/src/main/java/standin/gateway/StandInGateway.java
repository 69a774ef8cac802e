// Stand-in for the access-management gateway (a host program, not rebuilt): serves one domain and runs the plug-ins found on the classpath.
package standin.gateway;

import io.gravitee.am.authenticator.api.AuthenticatorPlugin;
import io.gravitee.am.authenticator.api.AuthenticatorProvider;
import io.gravitee.am.common.policy.ExtensionPoint;
import io.gravitee.am.extensiongrant.api.ExtensionGrant;
import io.gravitee.am.extensiongrant.api.ExtensionGrantProvider;
import io.gravitee.am.extensiongrant.api.ExtensionGrantRequest;
import io.gravitee.am.extensiongrant.api.ProtectedResourceDirectory;
import io.gravitee.am.extensiongrant.api.ProtectedResourceScopes;
import io.gravitee.am.extensiongrant.api.exceptions.InvalidGrantException;
import io.gravitee.am.extensiongrant.api.exceptions.InvalidResourceException;
import io.gravitee.am.extensiongrant.api.exceptions.InvalidScopeException;
import io.gravitee.am.gateway.handler.common.service.UserActivityGatewayService;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.CSPHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.PolicyChainHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.XFrameHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.XSSHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.impl.CookieSessionHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.client.ClientRequestParseHandler;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.service.i18n.GraviteeMessageResolver;
import io.gravitee.am.service.validators.email.EmailValidator;
import io.gravitee.policy.api.PolicyConfiguration;
import io.vertx.core.MultiMap;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.Router;
import io.vertx.rxjava3.ext.web.RoutingContext;
import io.vertx.rxjava3.ext.web.handler.BodyHandler;
import io.vertx.rxjava3.ext.web.templ.thymeleaf.ThymeleafTemplateEngine;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import lombok.Getter;
import standin.host.InMemoryDirectory;
import standin.host.LoggingAuditService;
import standin.host.LoggingEmailService;
import standin.host.SignedTokens;
import standin.host.TrustedIssuers;

/**
 * Reads one JSON configuration, serves its domain under /{path} and loads each plug-in from the
 * plugin.properties it ships: the authenticator and the grant's provider are Spring beans
 * autowired from the host's beans, the policies run in their flow.
 */
public class StandInGateway {

    private static final Logger log = LoggerFactory.getLogger(StandInGateway.class);

    @Getter
    private final AnnotationConfigApplicationContext beans = new AnnotationConfigApplicationContext();
    private final List<ExtensionGrantProvider> grants = new ArrayList<>();
    private final Map<String, Class<?>> policyClasses = new HashMap<>();
    private final Map<ExtensionPoint, List<Object>> flows = new EnumMap<>(ExtensionPoint.class);
    @Getter
    private final Vertx vertx = Vertx.vertx();
    @Getter
    private int port;

    public static void main(String[] args) throws Exception {
        JsonObject configuration = new JsonObject(Files.readString(Path.of(args.length > 0 ? args[0] : "sample-config.json")));
        StandInGateway gateway = new StandInGateway();
        gateway.start(configuration);
        log.info("Gateway listening on http://localhost:{}/{}", gateway.getPort(), configuration.getJsonObject("domain").getString("path"));
    }

    public void start(JsonObject configuration) throws Exception {
        Domain domain = configuration.getJsonObject("domain").mapTo(Domain.class);
        String contextPath = "/" + domain.getPath();
        Router router = Router.router(vertx);
        Router domainRouter = Router.router(vertx);
        router.route(contextPath + "/*").handler(context -> {
            context.put("contextPath", contextPath).put("domain", domain);
            context.next();
        });
        router.route(contextPath + "/*").handler(BodyHandler.create());
        router.route(contextPath + "/*").subRouter(domainRouter);
        port = vertx.createHttpServer().requestHandler(router).rxListen(configuration.getInteger("port", 8092)).blockingGet().actualPort();
        String domainUrl = "http://localhost:" + port + contextPath;
        String issuer = domainUrl + "/oidc";

        List<Client> clients = list(configuration.getJsonArray("clients"), Client.class);
        InMemoryDirectory directory = new InMemoryDirectory(domain, list(configuration.getJsonArray("users"), User.class), clients);
        SignedTokens tokens = new SignedTokens(configuration.getString("secret"), issuer);
        Map<String, ProtectedResourceScopes> resources = configuration.getJsonArray("protectedResources", new JsonArray()).stream()
                .map(JsonObject.class::cast)
                .collect(Collectors.toMap(resource -> resource.getString("identifier"), resource -> new ProtectedResourceScopes(
                        strings(resource.getJsonArray("scopes")), strings(resource.getJsonArray("parameterizedScopes")))));

        ConfigurableListableBeanFactory factory = beans.getBeanFactory();
        factory.registerSingleton("vertx", vertx);
        factory.registerSingleton("router", domainRouter);
        factory.registerSingleton("domain", domain);
        factory.registerSingleton("templateEngine", ThymeleafTemplateEngine.create(vertx));
        // Audits are only written to the log, which the tests read back from standard error, while
        // the access-management gateway hands them to its configured reporters.
        factory.registerSingleton("auditService", new LoggingAuditService());
        factory.registerSingleton("directory", directory);
        factory.registerSingleton("gwMessageResolver", new GraviteeMessageResolver());
        factory.registerSingleton("userActivityService", new UserActivityGatewayService() { });
        factory.registerSingleton("policyChainHandler", new PolicyChainHandler(flows, factory));
        factory.registerSingleton("sessionHandler", new CookieSessionHandler(vertx));
        factory.registerSingleton("cspHandler", new CSPHandler());
        factory.registerSingleton("xframeHandler", new XFrameHandler());
        factory.registerSingleton("xssHandler", new XSSHandler());
        // No email is sent here: LoggingEmailService keeps each address's last link for
        // TestGateway.lastLink to return, whereas the access-management gateway mails the link
        // through its configured email server.
        factory.registerSingleton("emailService", new LoggingEmailService(domainUrl, tokens));
        factory.registerSingleton("emailValidator", new EmailValidator());
        factory.registerSingleton("managementJwtParser", tokens);
        factory.registerSingleton("trustedIssuers", new TrustedIssuers(configuration.getJsonArray("trustedIssuers", new JsonArray())));
        factory.registerSingleton("protectedResources", (ProtectedResourceDirectory) identifier -> Optional.ofNullable(resources.get(identifier)));
        beans.refresh();

        // Plug-ins are found as plugin.properties resources on this class's own class path and all
        // share its class loader, whereas the access-management gateway loads each plug-in archive
        // from its plug-ins directory.
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.properties"))) {
            load(url, configuration);
        }
        configuration.getJsonObject("flows", new JsonObject()).forEach(flow -> flows.put(ExtensionPoint.valueOf(flow.getKey()),
                ((JsonArray) flow.getValue()).stream().map(JsonObject.class::cast).map(this::policy).toList()));
        // Only the token endpoint is routed here, and it serves extension grants alone; the
        // access-management gateway's token endpoint also handles the standard OAuth 2.0 grant
        // types such as authorization_code and client_credentials.
        domainRouter.post("/oauth/token").handler(new ClientRequestParseHandler(directory)).handler(context -> token(context, issuer));
    }

    private void load(URL url, JsonObject configuration) throws Exception {
        Properties plugin = new Properties();
        try (InputStream in = url.openStream()) {
            plugin.load(in);
        }
        Class<?> main = Class.forName(plugin.getProperty("class"));
        String id = plugin.getProperty("id");
        log.info("Loading {} plug-in {}", plugin.getProperty("type"), id);
        switch (plugin.getProperty("type")) {
            case "authenticator" -> beans.getBeanFactory().createBean(((AuthenticatorPlugin<?, ?>) newInstance(main)).provider()).start();
            case "extension-grant" -> {
                ExtensionGrant<?, ?> grant = (ExtensionGrant<?, ?>) newInstance(main);
                JsonObject grantConfiguration = configuration.getJsonObject("extensionGrants", new JsonObject()).getJsonObject(id, new JsonObject());
                beans.getBeanFactory().registerSingleton(id + "-configuration", grantConfiguration.mapTo(grant.configuration()));
                grants.add(beans.getBeanFactory().createBean(grant.provider()));
            }
            case "policy" -> policyClasses.put(id, main);
            default -> throw new IllegalArgumentException("Unknown plug-in type " + plugin.getProperty("type"));
        }
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        return type.getDeclaredConstructor().newInstance();
    }

    /**
     * A policy of a flow, {"policy": id, "configuration": {…}}, built from its configuration.
     */
    private Object policy(JsonObject step) {
        Class<?> policyClass = policyClasses.get(step.getString("policy"));
        if (policyClass == null) {
            throw new IllegalArgumentException("Unknown policy " + step.getString("policy"));
        }
        try {
            Constructor<?> constructor = Arrays.stream(policyClass.getConstructors())
                    .filter(candidate -> candidate.getParameterCount() == 1 && PolicyConfiguration.class.isAssignableFrom(candidate.getParameterTypes()[0]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(policyClass + " takes no policy configuration"));
            return constructor.newInstance(step.getJsonObject("configuration", new JsonObject()).mapTo(constructor.getParameterTypes()[0]));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build policy " + policyClass, e);
        }
    }

    /**
     * The token endpoint: the first grant that supports the request redeems it, for the client
     * that the ClientRequestParseHandler before it found, if any.
     */
    private void token(RoutingContext context, String issuer) {
        MultiMap form = context.request().getDelegate().params();
        String clientId = form.get("client_id");
        Client client = context.get("client");
        Map<String, String> parameters = new HashMap<>();
        form.names().forEach(name -> parameters.put(name, form.get(name)));
        ExtensionGrantRequest request = new ExtensionGrantRequest(issuer, clientId, Set.copyOf(form.getAll("resource")),
                client == null ? Set.of() : Set.copyOf(client.getScopes()),
                form.get("scope") == null ? Set.of() : Arrays.stream(form.get("scope").split(" ")).filter(scope -> !scope.isBlank()).collect(Collectors.toSet()),
                parameters);
        Optional<ExtensionGrantProvider> grant = grants.stream().filter(candidate -> candidate.supports(request)).findFirst();
        if (grant.isEmpty()) {
            error(context, 400, "unsupported_grant_type", "No grant supports this request");
            return;
        }
        grant.get().grant(request).subscribe(
                result -> context.json(result).subscribe(),
                failure -> {
                    String code = switch (failure) {
                        case InvalidGrantException e -> "invalid_grant";
                        case InvalidResourceException e -> "invalid_target";
                        case InvalidScopeException e -> "invalid_scope";
                        default -> "server_error";
                    };
                    error(context, code.equals("server_error") ? 500 : 400, code, failure.getMessage());
                },
                () -> error(context, 400, "invalid_grant", "The grant gave no result"));
    }

    private static void error(RoutingContext context, int status, String code, String description) {
        context.response().setStatusCode(status);
        context.json(new JsonObject().put("error", code).put("error_description", description)).subscribe();
    }

    private static <T> List<T> list(JsonArray array, Class<T> type) {
        return array == null ? List.of() : array.stream().map(item -> ((JsonObject) item).mapTo(type)).toList();
    }

    private static Set<String> strings(JsonArray array) {
        return array == null ? Set.of() : array.stream().map(String::valueOf).collect(Collectors.toSet());
    }
}
