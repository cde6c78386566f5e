// Stand-in for the cloud problem-code service (AWS Cognito Identity, STS and the DynamoDB table
// ProblemCodes): a small local HTTP service that answers the four calls the program makes, in the
// wire formats of the AWS SDK v1 clients, and serves the update information.
package standin.aws;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves on localhost: Cognito GetId and GetOpenIdToken, STS AssumeRoleWithWebIdentity (credentials
 * that expire after {@code standin.aws.credentialSeconds}, 120 by default, so the program renews
 * them), DynamoDB GetItem on the table ProblemCodes with the items of {@code problem-codes.json},
 * and {@code GET /updateinfo.xml}. Arguments: the port and the folder of the data files.
 */
public final class ProblemCodeService {

    private final Map<String, String> descriptions;
    private final Path folder;
    private final long credentialSeconds = Long.getLong("standin.aws.credentialSeconds", 120);

    ProblemCodeService(Path folder) throws IOException {
        this.folder = folder;
        descriptions = new Gson().fromJson(Files.readString(folder.resolve("problem-codes.json")),
                new TypeToken<Map<String, String>>() {
                }.getType());
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Problem-code service stand-in on http://localhost:" + args[0]);
    }

    /** Starts the service on localhost; port 0 picks a free one. */
    public static HttpServer start(int port, Path folder) throws IOException {
        ProblemCodeService service = new ProblemCodeService(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    /**
     * Requests are answered without checking any SigV4 signature or whether the credentials have
     * expired, unlike AWS, which rejects unsigned requests and requests signed with expired
     * credentials.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/updateinfo.xml")) {
                reply(exchange, 200, "application/xml", Files.readString(folder.resolve("updateinfo.xml")));
            } else if (target != null && target.startsWith("AWSCognitoIdentityService.")) {
                cognito(exchange, target.substring(target.indexOf('.') + 1), new Gson().fromJson(body, JsonObject.class));
            } else if (target != null && target.equals("DynamoDB_20120810.GetItem")) {
                getItem(exchange, new Gson().fromJson(body, JsonObject.class));
            } else if (body.contains("Action=AssumeRoleWithWebIdentity")) {
                assumeRole(exchange, form(body));
            } else {
                reply(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\"}");
            }
        } catch (RuntimeException ex) {
            reply(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"ValidationException\",\"message\":\"" + ex.getMessage() + "\"}");
        }
    }

    private void cognito(HttpExchange exchange, String operation, JsonObject request) throws IOException {
        JsonObject response = new JsonObject();
        if (operation.equals("GetId") && request.has("IdentityPoolId")) {
            response.addProperty("IdentityId", "local:" + UUID.randomUUID());
        } else if (operation.equals("GetOpenIdToken") && request.has("IdentityId")) {
            response.addProperty("IdentityId", request.get("IdentityId").getAsString());
            // The token is an opaque random string here, whereas Cognito returns a signed JWT.
            response.addProperty("Token", "token-" + UUID.randomUUID());
        } else {
            reply(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvalidParameterException\"}");
            return;
        }
        reply(exchange, 200, "application/x-amz-json-1.1", response.toString());
    }

    private void assumeRole(HttpExchange exchange, Map<String, String> request) throws IOException {
        // Only WebIdentityToken and RoleArn are required and the token is not verified, unlike
        // STS, which also requires RoleSessionName and checks the token's signature.
        if (!request.containsKey("WebIdentityToken") || !request.containsKey("RoleArn")) {
            reply(exchange, 400, "text/xml", "<ErrorResponse><Error><Code>ValidationError</Code></Error></ErrorResponse>");
            return;
        }
        // The lifetime ignores any DurationSeconds in the request. STS defaults to one hour and
        // allows no less than 900 seconds, so the 120-second default here makes the program renew
        // far sooner than it would against AWS.
        String expiration = Instant.now().plusSeconds(credentialSeconds).truncatedTo(ChronoUnit.SECONDS).toString();
        reply(exchange, 200, "text/xml",
                "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                        + "<AssumeRoleWithWebIdentityResult><Credentials>"
                        + "<SessionToken>session-" + UUID.randomUUID() + "</SessionToken>"
                        + "<SecretAccessKey>secret-" + UUID.randomUUID() + "</SecretAccessKey>"
                        + "<Expiration>" + expiration + "</Expiration>"
                        + "<AccessKeyId>ASIA" + Long.toHexString(System.nanoTime()).toUpperCase() + "</AccessKeyId>"
                        + "</Credentials><SubjectFromWebIdentityToken>" + request.get("WebIdentityToken") + "</SubjectFromWebIdentityToken>"
                        + "</AssumeRoleWithWebIdentityResult>"
                        + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                        + "</AssumeRoleWithWebIdentityResponse>");
    }

    private void getItem(HttpExchange exchange, JsonObject request) throws IOException {
        if (!"ProblemCodes".equals(request.get("TableName").getAsString())) {
            reply(exchange, 400, "application/x-amz-json-1.0", "{\"__type\":\"com.amazonaws.dynamodb.v20120810#ResourceNotFoundException\"}");
            return;
        }
        String code = request.getAsJsonObject("Key").getAsJsonObject("Code").get("S").getAsString();
        JsonObject response = new JsonObject();
        String description = descriptions.get(code);
        if (description != null) {
            JsonObject item = new JsonObject();
            item.add("Code", string(code));
            item.add("PublicDesc", string(description));
            response.add("Item", item);
        }
        reply(exchange, 200, "application/x-amz-json-1.0", response.toString());
    }

    private static JsonObject string(String value) {
        JsonObject attribute = new JsonObject();
        attribute.addProperty("S", value);
        return attribute;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
