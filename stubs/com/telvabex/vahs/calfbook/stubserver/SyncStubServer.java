/*
 * Stand-in for the CalfBook sync server (shared/SYNC_API.md), for runs and tests on this machine.
 * A small working server on the JDK's HttpServer, keeping everything in memory: it registers known
 * users, stores the records phones push, assigns server ids, answers changes since the marker, and
 * serves config, version, photos and the app package that UpgradeService downloads.
 * Point the app at it with -Dcalfbook.server.url=<url()> and -Dcalfbook.upgrade.url=<packageUrl()>.
 */
package com.telvabex.vahs.calfbook.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncStubServer {
    /** User name to password. */
    public final Map<String, String> users = new HashMap<String, String>();
    /** Answer of GET /version; by default the manifest's versionCode. */
    public int latestVersion = 38;
    /** /register refuses a lower version code with 412. */
    public int minVersion = 1;
    /** Fields of the /config answer; ss is added to it. */
    public JSONObject config = new JSONObject();
    /** Event server id to image bytes. */
    public final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();
    public byte[] appPackage = "CalfBook app package".getBytes(StandardCharsets.US_ASCII);

    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> user
    private final Map<String, Map<Long, JSONObject>> records = new HashMap<String, Map<Long, JSONObject>>();
    private final Map<String, String> changedBy = new HashMap<String, String>(); // model/serverId -> token
    private final Map<String, Long> clientIds = new HashMap<String, Long>(); // token/model/clientId -> serverId
    private final Map<String, Long> lastIds = new HashMap<String, Long>(); // model -> last server id, numbered from 1
    private long clock = 0;
    private HttpServer server;

    public SyncStubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
    }

    public String packageUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/calfbook.apk";
    }

    /** A record entered on the server itself; returns its server id. */
    public synchronized long put(String model, JSONObject record) throws JSONException {
        long serverId = lastIds.merge(model, 1L, Long::sum);
        store(model, serverId, new JSONObject(record.toString()), null);
        return serverId;
    }

    /** A record deleted on the server itself. */
    public synchronized void delete(String model, long serverId) throws JSONException {
        store(model, serverId, new JSONObject().put("deleted", true), null);
    }

    /** The stored record, or null. */
    public synchronized JSONObject get(String model, long serverId) {
        return table(model).get(serverId);
    }

    private Map<Long, JSONObject> table(String model) {
        Map<Long, JSONObject> table = records.get(model);
        if (table == null) records.put(model, table = new HashMap<Long, JSONObject>());
        return table;
    }

    private JSONObject store(String model, long serverId, JSONObject fields, String token) throws JSONException {
        JSONObject record = table(model).get(serverId);
        if (record == null || record.optBoolean("deleted") || fields.optBoolean("deleted")) record = new JSONObject();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("clientId")) record.put(key, fields.get(key));
        }
        if (model.equals("photo")) record.put("received", photos.containsKey(record.optLong("eventId")));
        record.put("serverId", serverId);
        record.put("lastModified", ++clock);
        table(model).put(serverId, record);
        changedBy.put(model + "/" + serverId, token);
        return record;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.equals("/calfbook.apk")) {
            reply(exchange, 200, appPackage);
            return;
        }
        if (!path.startsWith("/sync/")) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        String call = path.substring("/sync/".length());
        if (call.equals("version")) {
            reply(exchange, 200, Integer.toString(latestVersion).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = contentType != null && contentType.startsWith("multipart/")
                ? multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9)) : form(body);
        Map<String, String> form = new HashMap<String, String>();
        for (Map.Entry<String, byte[]> part : parts.entrySet())
            form.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));

        if (call.equals("register")) {
            if (!form.get("pw").equals(users.get(form.get("un")))) {
                reply(exchange, 401, new byte[0]);
            } else if (Integer.parseInt(form.get("vc")) < minVersion) {
                reply(exchange, 412, new byte[0]);
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, form.get("un"));
                reply(exchange, 200, token.getBytes(StandardCharsets.US_ASCII));
            }
            return;
        }
        String token = form.get("at");
        if (!tokens.containsKey(token)) {
            reply(exchange, 401, new byte[0]);
            return;
        }
        if (call.equals("config")) {
            reply(exchange, 200, new JSONObject(config.toString()).put("ss", clock).toString().getBytes(StandardCharsets.UTF_8));
        } else if (call.equals("photo") && exchange.getRequestMethod().equals("PUT")) {
            long eventId = Long.parseLong(form.get("ui"));
            photos.put(eventId, parts.get("if"));
            for (Map.Entry<Long, JSONObject> photo : table("photo").entrySet())
                if (photo.getValue().optLong("eventId") == eventId) store("photo", photo.getKey(), new JSONObject(), token);
            reply(exchange, 204, null);
        } else if (call.startsWith("photo/")) {
            byte[] image = photos.get(Long.parseLong(call.substring("photo/".length())));
            reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
        } else {
            reply(exchange, 200, sync(call, token, new JSONArray(form.get("dd")),
                    form.containsKey("ss") ? Long.parseLong(form.get("ss")) : 0).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores the pushed records and answers them with their ids, then what others changed since ss. */
    private JSONArray sync(String model, String token, JSONArray pushed, long ss) throws JSONException {
        JSONArray answer = new JSONArray();
        Map<JSONObject, Long> ids = new HashMap<JSONObject, Long>();
        for (int i = 0; i < pushed.length(); i++) {
            JSONObject record = pushed.getJSONObject(i);
            Long serverId = record.has("serverId") ? record.getLong("serverId") : lastIds.merge(model, 1L, Long::sum);
            clientIds.put(token + "/" + model + "/" + record.getLong("clientId"), serverId);
            ids.put(record, serverId);
        }
        for (int i = 0; i < pushed.length(); i++) {
            JSONObject record = pushed.getJSONObject(i);
            // damClientId-style links name the phone's local ids: store them as server ids
            JSONArray keys = record.names();
            for (int k = 0; k < keys.length(); k++) {
                String key = keys.getString(k);
                if (key.endsWith("ClientId")) {
                    Long linked = clientIds.get(token + "/" + model + "/" + record.getLong(key));
                    record.remove(key);
                    if (linked != null) record.put(key.replace("ClientId", "Id"), linked);
                }
            }
            JSONObject stored = store(model, ids.get(record), record, token);
            answer.put(new JSONObject(stored.toString()).put("clientId", pushed.getJSONObject(i).getLong("clientId")));
        }
        for (Map.Entry<Long, JSONObject> entry : table(model).entrySet()) {
            if (entry.getValue().getLong("lastModified") > ss && !token.equals(changedBy.get(model + "/" + entry.getKey())))
                answer.put(entry.getValue());
        }
        return answer;
    }

    private static Map<String, byte[]> form(byte[] body) {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        // ISO-8859-1 maps every byte to one char and back, so file bytes survive the split
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameIndex = part.indexOf("name=\"");
            if (headerEnd < 0 || nameIndex < 0) continue;
            String content = part.substring(headerEnd + 4, part.length() - 2); // drop the trailing CRLF
            parts.put(part.substring(nameIndex + 6, part.indexOf('"', nameIndex + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    /** Usage: SyncStubServer [port [user password [latestVersion [config JSON]]]] (defaults 8080, demo demo, 38, {}). */
    public static void main(String[] args) throws IOException, JSONException {
        SyncStubServer stub = new SyncStubServer();
        stub.users.put(args.length > 2 ? args[1] : "demo", args.length > 2 ? args[2] : "demo");
        if (args.length > 3) stub.latestVersion = Integer.parseInt(args[3]);
        if (args.length > 4) stub.config = new JSONObject(args[4]);
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("-Dcalfbook.server.url=" + stub.url() + " -Dcalfbook.upgrade.url=" + stub.packageUrl());
    }
}
