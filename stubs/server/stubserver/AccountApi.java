/*
 * Part of the replacement of the app's server (see StubServer): tokens, the profile, and the
 * server-driven flows and forms through which users register and sign in. Submissions are
 * checked against the form's own schema; an action named by the form ("register", "login", ...)
 * then does the work on the state.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class AccountApi {

    private final StubServer server;

    AccountApi(final StubServer server) {
        this.server = server;
        server.route("POST", "/identity/oauth/token", this::refreshToken);
        server.route("GET", "/identity/oauth/token", this::clientToken);
        server.route("GET", "/ws/profile", this::profile);
        server.route("GET", "/flows/([A-Za-z]+)/(start|\\d+)", this::flowStep);
        server.route("GET", "/forms/([A-Za-z]+)", this::form);
        server.route("POST", "/forms/([A-Za-z]+)/submit", this::submit);
        server.route("PUT", "/forms/([A-Za-z]+)/submit", this::submit);
        server.route("GET", "/forms/([A-Za-z]+)/poll", this::poll);
        server.route("GET", "/pie/key", this::pieSettings);
    }

    private static boolean hasClientCredentials(final StubServer.Request request) {
        final String auth = request.header("Authorization");
        return auth != null && auth.startsWith("Basic ") && auth.length() > "Basic ".length();
    }

    /** Whether the request carries an access token that is unknown or expired (carrying none is fine). */
    private boolean badBearer(final StubServer.Request request) {
        final String auth = request.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") && server.token(request) == null;
    }

    private StubServer.Response refreshToken(final StubServer.Request request) {
        if (!"refresh_token".equals(request.param("grant_type"))) {
            return StubServer.Response.status(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        if (!hasClientCredentials(request)) {
            return StubServer.unauthorized();
        }
        final Integer accountId = server.state.refreshTokens.get(request.form().get("refresh_token"));
        if (accountId == null || !server.state.accounts.containsKey(accountId)) {
            return StubServer.Response.status(400, "{\"error\":\"invalid_grant\"}");
        }
        return StubServer.Response.json(server.state.issueTokens(server.state.accounts.get(accountId), "user"));
    }

    private StubServer.Response clientToken(final StubServer.Request request) {
        if (!"client_credentials".equals(request.param("grant_type"))) {
            return StubServer.Response.status(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        if (!hasClientCredentials(request)) {
            return StubServer.unauthorized();
        }
        return StubServer.Response.json(server.state.issueTokens(null, request.param("scope")));
    }

    private StubServer.Response profile(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonObject profile = new JsonObject();
        profile.addProperty("userId", account.id);
        profile.addProperty("email", account.email());
        profile.add("firstName", account.fields.get("firstName"));
        return StubServer.Response.json(profile);
    }

    /**
     * Step i of a flow at /flows/<id>/<i>, step 0 at /flows/<id>/start (where the WebForms launcher opens a
     * flow): a form to fill, then the next step; past the last form the flow is complete.
     */
    private StubServer.Response flowStep(final StubServer.Request request) {
        final JsonArray forms = server.state.data.getAsJsonObject("flows").getAsJsonArray(request.group(1));
        if (badBearer(request)) {
            return StubServer.unauthorized();
        }
        if (forms == null) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_FLOW\"}");
        }
        final int index = "start".equals(request.group(2)) ? 0 : Integer.parseInt(request.group(2));
        final JsonObject step = new JsonObject();
        if (index >= forms.size()) {
            step.addProperty("stepType", "COMPLETE_FLOW");
        } else {
            step.addProperty("stepType", "GET_FORM");
            final JsonObject context = new JsonObject();
            context.addProperty("formUrl", request.base + "/forms/" + forms.get(index).getAsString());
            step.add("context", context);
            final JsonObject next = new JsonObject();
            next.addProperty("url", request.base + "/flows/" + request.group(1) + "/" + (index + 1));
            step.add("next", next);
        }
        return StubServer.Response.json(step);
    }

    private JsonObject formData(final String name) {
        final JsonElement form = server.state.data.getAsJsonObject("forms").get(name);
        return form == null ? null : form.getAsJsonObject();
    }

    /** The form as the app reads it: schema, options and initial data; the server's own keys stay here. */
    private StubServer.Response form(final StubServer.Request request) {
        final JsonObject form = formData(request.group(1));
        if (badBearer(request)) {
            return StubServer.unauthorized();
        }
        if (form == null) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_FORM\"}");
        }
        final JsonObject answer = StubServer.expand(form, request.base).getAsJsonObject();
        answer.remove("action");
        answer.remove("auth");
        return StubServer.Response.json(answer);
    }

    private StubServer.Response submit(final StubServer.Request request) {
        final JsonObject form = formData(request.group(1));
        if (form == null) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_FORM\"}");
        }
        final String auth = form.has("auth") ? form.get("auth").getAsString() : "user";
        final State.Token token = server.token(request);
        final boolean allowed;
        switch (auth) {
            case "client":
                allowed = hasClientCredentials(request);
                break;
            case "clientToken":
                allowed = token != null && token.account == null && "profile.register".equals(token.scope);
                break;
            default:
                allowed = token != null && token.account != null;
        }
        if (!allowed) {
            return StubServer.unauthorized();
        }
        final JsonObject values = request.json();
        final Map<String, String> errors = FormChecks.check(form, values, server.state.data.getAsJsonObject("pie"));
        if (!errors.isEmpty()) {
            return fieldErrors(errors);
        }
        final String action = form.has("action") ? form.get("action").getAsString() : "";
        switch (action) {
            case "register":
                return register(values);
            case "login":
                return login(values);
            default:
                return FormActions.run(server, action, token != null ? token.account : null, values);
        }
    }

    static StubServer.Response fieldErrors(final Map<String, String> errors) {
        final JsonArray list = new JsonArray();
        for (final Map.Entry<String, String> error : errors.entrySet()) {
            final JsonObject item = new JsonObject();
            item.addProperty("fieldName", error.getKey());
            item.addProperty("errorCode", error.getValue());
            list.add(item);
        }
        final JsonObject body = new JsonObject();
        body.add("fieldErrors", list);
        return StubServer.Response.status(400, body.toString());
    }

    private StubServer.Response register(final JsonObject values) {
        if (server.state.accountByEmail(values.get("email").getAsString()) != null) {
            return fieldErrors(Map.of("email", "inUse"));
        }
        return StubServer.Response.json(server.state.issueTokens(server.state.newAccount(values), "user"));
    }

    private StubServer.Response login(final JsonObject values) {
        final State.Account account = server.state.accountByEmail(values.get("email").getAsString());
        if (account == null) {
            return fieldErrors(Map.of("email", "unknown"));
        }
        if (!account.fields.get("password").getAsString().equals(values.get("password").getAsString())) {
            return fieldErrors(Map.of("password", "wrongPassword"));
        }
        return StubServer.Response.json(server.state.issueTokens(account, "user"));
    }

    /** The welcome form polls until the work after registration is done. */
    private StubServer.Response poll(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("status", System.currentTimeMillis() >= account.setupDoneAt ? "SUCCESS" : "CONTINUE_POLLING");
        return StubServer.Response.json(answer);
    }

    /** The key settings a secured field protects its value with, as lines of script. */
    private StubServer.Response pieSettings(final StubServer.Request request) {
        final JsonObject pie = server.state.data.getAsJsonObject("pie");
        final String text = "PIE.L = " + pie.get("L").getAsInt() + ";\n"
                + "PIE.E = " + pie.get("E").getAsInt() + ";\n"
                + "PIE.phase = " + pie.get("phase").getAsInt() + ";\n"
                + "PIE.key_id = \"" + pie.get("key_id").getAsString() + "\";\n"
                + "PIE.K = \"" + pie.get("K").getAsString() + "\";\n";
        return StubServer.Response.bytes("text/javascript", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The checks a submission passes before its action runs: the form's schema, field by field. */
    static final class FormChecks {

        private FormChecks() {
        }

        /** Field name to error code for every field that fails; empty when all pass. */
        static Map<String, String> check(final JsonObject form, final JsonObject values, final JsonObject pie) {
            final Map<String, String> errors = new LinkedHashMap<>();
            final JsonObject fieldOptions = form.getAsJsonObject("options").getAsJsonObject("fields");
            checkObject(form.getAsJsonObject("schema"), values, fieldOptions, pie, errors);
            return errors;
        }

        private static void checkObject(final JsonObject schema, final JsonObject values, final JsonObject fieldOptions,
                final JsonObject pie, final Map<String, String> errors) {
            final JsonArray required = schema.has("required") ? schema.getAsJsonArray("required") : new JsonArray();
            for (final Map.Entry<String, JsonElement> property : schema.getAsJsonObject("properties").entrySet()) {
                final String key = property.getKey();
                final JsonObject field = property.getValue().getAsJsonObject();
                final String type = field.get("type").getAsString();
                if ("object".equals(type)) {
                    checkObject(field, values, fieldOptions, pie, errors);
                    continue;
                }
                final JsonElement value = values.get(key);
                final boolean empty = value == null || value.isJsonNull()
                        || (value.isJsonArray() && value.getAsJsonArray().size() == 0)
                        || (value.isJsonPrimitive() && value.getAsString().isEmpty());
                if (empty) {
                    if (required.contains(new JsonPrimitive(key))) {
                        errors.put(key, "required");
                    }
                    continue;
                }
                final String error = "array".equals(type) ? checkArray(field, value)
                        : checkString(field, value.getAsString(), fieldOptions.getAsJsonObject(key), pie);
                if (error != null) {
                    errors.put(key, error);
                }
            }
        }

        private static String checkArray(final JsonObject field, final JsonElement value) {
            if (!value.isJsonArray()) {
                return "type";
            }
            final JsonArray allowed = field.getAsJsonObject("items").getAsJsonArray("enum");
            for (final JsonElement item : value.getAsJsonArray()) {
                if (!allowed.contains(item)) {
                    return "enum";
                }
            }
            return null;
        }

        private static String checkString(final JsonObject field, final String value, final JsonObject options,
                final JsonObject pie) {
            if (options != null && options.has("voltage")) {
                return isProtected(value, pie) ? null : "protection";
            }
            if (field.has("minLength") && value.length() < field.get("minLength").getAsInt()) {
                return "minLength";
            }
            if (field.has("maxLength") && field.get("maxLength").getAsInt() > 0
                    && value.length() > field.get("maxLength").getAsInt()) {
                return "maxLength";
            }
            if (field.has("pattern") && !Pattern.matches(field.get("pattern").getAsString(), value)) {
                return "pattern";
            }
            if (field.has("enum") && !field.getAsJsonArray("enum").contains(new JsonPrimitive(value))) {
                return "enum";
            }
            return null;
        }

        /** A secured value is "<protected text, base64>:<key id, hex>:<phase>" under the key this server hands out. */
        private static boolean isProtected(final String value, final JsonObject pie) {
            final String[] parts = value.split(":");
            if (parts.length != 3) {
                return false;
            }
            try {
                final byte[] cipherText = Base64.getDecoder().decode(parts[0]);
                return cipherText.length >= 1
                        && Long.parseLong(parts[1], 16) == Long.parseLong(pie.get("key_id").getAsString(), 16)
                        && Integer.parseInt(parts[2]) == pie.get("phase").getAsInt();
            } catch (final IllegalArgumentException e) {
                return false;
            }
        }
    }
}
