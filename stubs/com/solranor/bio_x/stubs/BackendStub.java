/*
 * Stand-in for the JSON-RPC backend: an HTTP server on localhost (JDK httpserver + Gson). POST
 * <url>jsonrpc/jsonrpc/ answers each JSON-RPC 2.0 query from its method and params; GET
 * <url>jsonrpc/test/?uuidID=<uuid> shows that stored test as HTML. What it is sent stays in memory.
 * Use: s = BackendStub.start(0); s.url(); s.calls(); s.stop().
 */
package com.solranor.bio_x.stubs;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class BackendStub {
    /** A received query: method and params (Gson-decoded, numbers as Double). */
    public static final class Call {
        public final String method;
        public final Map<String, Object> params;
        Call(String method, Map<String, Object> params) { this.method = method; this.params = params; }
        @Override public String toString() { return method + " " + params; }
    }

    /** A user made by login. */
    public static final class User {
        public final String email, authenticationID = uuid(), userID = uuid(), teamID = uuid();
        User(String email) { this.email = email; }
        public String pin() { return pinOf(authenticationID); }
    }

    /** id2pin: n = (n*31 + char code) mod 1000000 over the ID, zero-padded to 6 digits. */
    public static String pinOf(String authenticationID) {
        long n = 0;
        for (char c : authenticationID.toCharArray()) n = (n * 31 + c) % 1000000;
        return String.format(Locale.ROOT, "%06d", n);
    }

    private static final class RpcError extends RuntimeException {
        final int code;
        RpcError(int code, String message) { super(message); this.code = code; }
    }

    private static String uuid() { return UUID.randomUUID().toString().toUpperCase(Locale.ROOT); }

    private static final List<String> TEST_ACTIONS = List.of("start", "update", "picture", "result", "expired", "done", "delete", "certificate");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, Map<String, Object>> installations = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tests = new LinkedHashMap<>();

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/jsonrpc/jsonrpc/", this::rpc);
        server.createContext("/jsonrpc/test/", this::page);
        server.start();
    }

    /** port 0 = any free port */
    public static BackendStub start(int port) throws IOException { return new BackendStub(port); }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://localhost:" + port() + "/"; }
    public void stop() { server.stop(0); }

    public synchronized List<Call> calls() { return new ArrayList<>(calls); }
    /** Stored tests by uuid: the fields received for each, plus lastAction (and deleted). */
    public synchronized Map<String, Map<String, Object>> tests() { return new LinkedHashMap<>(tests); }
    public synchronized Map<String, User> users() { return new LinkedHashMap<>(users); }
    /** Params of each install call, by installationID. */
    public synchronized Map<String, Map<String, Object>> installations() { return new LinkedHashMap<>(installations); }

    private void rpc(HttpExchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", JsonNull.INSTANCE);
        int code = -32700;
        try {
            JsonObject query = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (query.has("id")) reply.add("id", query.get("id"));
            code = -32600;
            String method = query.get("method").getAsString();
            code = -32603;
            JsonElement p = query.has("params") ? query.get("params") : new JsonObject();
            Map<String, Object> params = gson.fromJson(p, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
            synchronized (this) {
                calls.add(new Call(method, params));
                reply.add("result", gson.toJsonTree(answer(method, params)));
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e instanceof RpcError ? ((RpcError) e).code : code);
            error.addProperty("message", String.valueOf(e.getMessage()));
            reply.add("error", error);
        }
        send(ex, 200, gson.toJson(reply));
    }

    private Object answer(String method, Map<String, Object> params) {
        if (method.equals("install")) {
            installations.put(String.valueOf(params.get("installationID")), params);
            return Collections.singletonMap("installationID", params.get("installationID"));
        } else if (method.equals("login")) {
            if (!(params.get("email") instanceof String)) throw new RpcError(-32602, "login needs an email");
            User user = users.computeIfAbsent((String) params.get("email"), User::new);
            System.out.println("PIN for " + user.email + ": " + user.pin());
            return user; // as JSON: email, authenticationID, userID, teamID
        } else if (method.equals("check")) {
            boolean issued = false;
            for (User u : users.values()) issued |= u.userID.equals(params.get("userID"));
            return Collections.singletonMap("consequence", issued ? "none" : "forceReset");
        } else if (TEST_ACTIONS.contains(method)) {
            if (!(params.get("testID") instanceof String)) throw new RpcError(-32602, method + " needs a testID");
            String testID = (String) params.get("testID");
            Map<String, Object> test = tests.computeIfAbsent(testID, k -> new LinkedHashMap<>());
            test.put("uuid", testID);
            test.putAll(params);
            test.remove("testID");
            test.remove("environment");
            test.put("lastAction", method);
            if (method.equals("delete")) test.put("deleted", true);
            if (method.equals("certificate"))
                System.out.println("Certificate sent for test " + testID + ": " + gson.toJson(params.get("result")));
            return Collections.singletonMap("testID", testID);
        }
        throw new RpcError(-32601, "Method not found: " + method);
    }

    private void page(HttpExchange ex) throws IOException {
        String uuid = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&"))
            if (part.startsWith("uuidID=")) uuid = URLDecoder.decode(part.substring(7), StandardCharsets.UTF_8);
        Map<String, Object> test;
        synchronized (this) { test = tests.containsKey(uuid) ? new LinkedHashMap<>(tests.get(uuid)) : null; }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        if (test == null) {
            send(ex, 404, html + "<p>Unknown test " + esc(uuid) + "</p></body></html>");
            return;
        }
        html.append("<h1>Test ").append(esc(uuid)).append("</h1><table>");
        for (Map.Entry<String, Object> e : test.entrySet()) {
            Object v = e.getValue();
            String text = esc(v instanceof String ? (String) v : gson.toJson(v));
            html.append("<tr><th>").append(esc(e.getKey())).append("</th><td>").append(e.getKey().equals("picture")
                    && v instanceof String ? "<img src=\"data:image/jpeg;base64," + text + "\">" : text).append("</td></tr>");
        }
        send(ex, 200, html.append("</table></body></html>").toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
