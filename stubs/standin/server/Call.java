/*
 * Stand-in for the assessment server (see AssessmentServer): one HTTP exchange, with the
 * parameters of its query and of its url-encoded form body, and the ways the stand-in answers it.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {

    final HttpExchange exchange;
    /** Parameters from the URL, where the app's ServerRequest puts its signed values. */
    final Map<String, String> query;
    /** Parameters from the form body: "message", "logs", or all that the upload page posts. */
    final Map<String, String> form;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.query = parse(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            this.form = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * A parameter from the query or, failing that, from the form; "" when neither has it.
     */
    String param(String name) {
        String value = query.get(name);
        if (value == null) {
            value = form.get(name);
        }
        return value == null ? "" : value;
    }

    /**
     * Query and form parameters together.
     */
    Map<String, String> all() {
        Map<String, String> params = new LinkedHashMap<>(form);
        params.putAll(query);
        return params;
    }

    void json(JsonObject answer) throws IOException {
        send(200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The upload page runs under another origin and reads these answers.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void notFound() throws IOException {
        send(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }
}
