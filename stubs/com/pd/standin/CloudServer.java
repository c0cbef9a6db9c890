package com.pd.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the cloud server, for runs and tests on this machine (127.0.0.1 only). It serves
 * the two addresses the app uses, /interface (GET with nns_* fields, or POST) and /post_file
 * (multipart uploads), keeps users, families, members, messages, photos, devices, the plugin list,
 * feedback and system messages in memory (a JSON state, see {@link #CloudServer(JsonObject)}),
 * and answers each nns_method from that state. Files it receives are served back under /files/.
 */
public class CloudServer {

    static final String OK = "111";
    private static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final JsonObject state;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private int nextId = 1000;

    /**
     * @param state
     *            users [{user_id, phone, nickname, family_id, type 0 admin / 1 member, ...}], devices
     *            [{device_id, family_id, mac, nickname, bssid, product_id}], news, photos,
     *            feedback, sys_messages, pushes, relay {ip, port}, firmware {ver}, app_version
     *            {version_num, version_url, force_upgrade, version_content}, latency_ms (how long
     *            the network takes to answer). It is changed in place.
     */
    public CloudServer(JsonObject state) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static JsonObject load(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** What djn.server is set to for the app to use this server. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized JsonObject getState() {
        return state.deepCopy();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/") || path.startsWith("/firmware/")) {
                byte[] body = path.startsWith("/files/") ? files.get(path.substring(7))
                        : path.substring(10).getBytes(StandardCharsets.UTF_8);
                reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
                return;
            }
            Request request = new Request(exchange);
            if (state.has("latency_ms")) {
                Thread.sleep(state.get("latency_ms").getAsLong());
            }
            JsonObject answer;
            synchronized (this) {
                answer = answer(request);
            }
            reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    // ---- the answers ----

    private JsonObject answer(Request r) {
        int method = Integer.parseInt(r.get("nns_method"));
        if (method == 45) {
            return login(r);
        }
        JsonObject user = find("users", "user_id", r.get("nns_user_id"));
        if (user == null) {
            return status("1003");
        }
        if (!str(user, "author_code").equals(r.get("nns_author_code"))) {
            JsonObject answer = status("1002");
            answer.addProperty("phone_model", str(user, "phone_model"));
            return answer;
        }
        JsonObject answer = answer(r, method, user);
        if (!answer.has("phone_model")) {
            answer.addProperty("phone_model", str(user, "phone_model"));
        }
        return answer;
    }

    /** The answer to a user whose author code holds. */
    private JsonObject answer(Request r, int method, JsonObject user) {
        String family = str(user, "family_id");
        switch (method) {
        case 46:
            return withData(status(OK), removeAll("pushes", "user_id", str(user, "user_id")));
        case 300:
            return withData(status(OK), plugins());
        case 102:
            return withData(status(OK), devices(family));
        case 100:
            return addDevice(r, user);
        case 101:
            return deleteDevice(r, user);
        case 104:
            return renameDevice(r, user);
        case 103:
            return deviceHandle(r, user);
        case 6:
            return withData(status(OK), members(user));
        case 8:
            return page(filter("news", family, r.get("nns_type")), r.getInt("nns_page"));
        case 54:
            return page(filter("sys_messages", family, null), r.getInt("nns_page"));
        case 21:
            return withData(status(OK), filter("photos", family, null));
        case 7:
            return removeMember(user, find("users", "user_id", r.get("nns_relation_id")));
        case 48:
            return removeMember(user, user);
        case 47:
            return disband(user);
        case 49:
            return transfer(user, find("users", "user_id", r.get("nns_member_id")));
        case 15:
            return rename(user, find("users", "user_id", r.get("nns_member_id")), r.get("nns_nickname"));
        case 16:
            return invite(user, r.get("nns_phone"));
        case 10:
            user.addProperty("is_callback", r.get("nns_is_callback"));
            return status(OK);
        case 12:
            if (!r.get("nns_password").equals(r.get("nns_password_confirm"))) {
                return status("1001");
            }
            user.addProperty("password", r.get("nns_password"));
            return status(OK);
        case 20:
            user.addProperty("user_head", save(r, "nns_user_head"));
            JsonObject head = status(OK);
            head.addProperty("filename", str(user, "user_head"));
            return head;
        case 22:
            return uploadPhoto(r, user);
        case 23:
            JsonObject photo = find("photos", "id", r.get("nns_id"));
            if (photo == null || !family.equals(str(photo, "family_id"))) {
                return status("1001");
            }
            list("photos").remove(photo);
            return status(OK);
        case 25:
            return post(r, user);
        case 38:
            JsonObject said = new JsonObject();
            said.addProperty("user_id", str(user, "user_id"));
            said.addProperty("content", r.get("nns_content"));
            said.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
            list("feedback").add(said);
            return status(OK);
        case 39:
            return withData(status(OK), feedback(user));
        default:
            return status("1001");
        }
    }

    private JsonObject login(Request r) {
        String phone = r.get("nns_phone");
        JsonObject user = find("users", "phone", phone);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_id", newId());
            user.addProperty("phone", phone);
            user.addProperty("nickname", phone);
            user.addProperty("user_head", "");
            user.addProperty("family_id", newId());
            user.addProperty("type", 0);
            list("users").add(user);
        }
        user.addProperty("author_code", UUID.randomUUID().toString());
        user.addProperty("phone_model", r.get("nns_phone_model"));
        JsonObject answer = status(OK);
        for (String key : new String[] { "user_id", "user_head", "author_code", "type" }) {
            answer.add(key, user.get(key));
        }
        answer.addProperty("is_callback", str(user, "is_callback"));
        answer.addProperty("is_trace", str(user, "is_trace"));
        answer.addProperty("is_trajectory", str(user, "is_trajectory"));
        JsonObject version = state.has("app_version") ? state.getAsJsonObject("app_version") : new JsonObject();
        for (String key : new String[] { "version_num", "version_url", "force_upgrade", "version_content" }) {
            answer.addProperty(key, str(version, key));
        }
        return answer;
    }

    private JsonArray plugins() {
        JsonObject relay = state.getAsJsonObject("relay");
        JsonObject firmware = new JsonObject();
        String ver = state.has("firmware") ? str(state.getAsJsonObject("firmware"), "ver") : "";
        firmware.addProperty("firmware_ver", ver);
        firmware.addProperty("firmware_url", ver.isEmpty() ? "" : getBaseUrl() + "/firmware/" + ver);
        firmware.addProperty("firmware_tcp_ip", str(relay, "ip"));
        firmware.addProperty("firmware_tcp_port", relay.get("port").getAsInt());
        firmware.addProperty("firmware_server_id", 1);
        JsonArray firmwares = new JsonArray();
        firmwares.add(firmware);
        JsonObject plugin = new JsonObject();
        plugin.addProperty("plugin_entrance", "com.pd.cowoutletplugin");
        plugin.add("nns_firmware_info", firmwares);
        JsonArray plugins = new JsonArray();
        plugins.add(plugin);
        return plugins;
    }

    private JsonArray devices(String family) {
        JsonObject relay = state.getAsJsonObject("relay");
        JsonArray devices = new JsonArray();
        for (JsonElement e : list("devices")) {
            JsonObject device = e.getAsJsonObject();
            if (family.equals(str(device, "family_id"))) {
                JsonObject copy = device.deepCopy();
                copy.addProperty("firmware_tcp_ip", str(relay, "ip"));
                copy.addProperty("firmware_tcp_port", relay.get("port").getAsInt());
                devices.add(copy);
            }
        }
        return devices;
    }

    private JsonObject addDevice(Request r, JsonObject user) {
        String family = str(user, "family_id");
        JsonObject device = null;
        for (JsonElement e : list("devices")) {
            if (str(e.getAsJsonObject(), "mac").equalsIgnoreCase(r.get("nns_mac"))) {
                device = e.getAsJsonObject();
            }
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("device_id", newId());
            list("devices").add(device);
        }
        device.addProperty("family_id", family);
        device.addProperty("mac", r.get("nns_mac"));
        device.addProperty("nickname", r.get("nns_nickname"));
        device.addProperty("bssid", r.get("nns_bssid"));
        device.addProperty("product_id", r.getInt("nns_product_id"));
        device.addProperty("deviceType", r.getInt("nns_device_type"));
        device.addProperty("model", r.get("nns_model"));
        device.addProperty("gps", r.get("nns_gps"));
        news(user, "2", 2, r.get("nns_nickname"));
        return status(OK);
    }

    private JsonObject deleteDevice(Request r, JsonObject user) {
        JsonObject device = familyDevice(r, user);
        if (device == null) {
            return status("1001");
        }
        list("devices").remove(device);
        news(user, "2", 4, str(device, "nickname"));
        return status(OK);
    }

    private JsonObject renameDevice(Request r, JsonObject user) {
        JsonObject device = familyDevice(r, user);
        if (device == null) {
            return status("1001");
        }
        String old = str(device, "nickname");
        device.addProperty("nickname", r.get("nns_nickname"));
        news(user, "2", 3, old + "," + r.get("nns_nickname"));
        return status(OK);
    }

    private JsonObject deviceHandle(Request r, JsonObject user) {
        JsonObject data = JsonParser.parseString(r.get("nns_device_data")).getAsJsonObject();
        JsonObject message = news(user, "2", 0, str(data, "content"));
        message.addProperty("time", str(data, "time"));
        message.addProperty("device_id", str(data, "device_id"));
        return status(OK);
    }

    private JsonObject familyDevice(Request r, JsonObject user) {
        JsonObject device = find("devices", "device_id", r.get("nns_device_id"));
        return device != null && str(device, "family_id").equals(str(user, "family_id")) ? device : null;
    }

    private JsonArray members(JsonObject user) {
        JsonArray members = new JsonArray();
        for (JsonElement e : list("users")) {
            JsonObject other = e.getAsJsonObject();
            if (str(other, "family_id").equals(str(user, "family_id")) && other != user) {
                JsonObject member = new JsonObject();
                for (String key : new String[] { "user_id", "nickname", "phone", "user_head", "type" }) {
                    member.add(key, other.get(key));
                }
                members.add(member);
            }
        }
        return members;
    }

    /** Takes a member out of the admin's family (or the member out by themself) into a family of their own. */
    private JsonObject removeMember(JsonObject user, JsonObject member) {
        if (member == null || !str(member, "family_id").equals(str(user, "family_id"))) {
            return status("1001");
        }
        if (member != user && user.get("type").getAsInt() != 0) {
            return status("1007");
        }
        member.addProperty("family_id", newId());
        member.addProperty("type", 0);
        return status(OK);
    }

    private JsonObject disband(JsonObject user) {
        if (user.get("type").getAsInt() != 0) {
            return status("1007");
        }
        for (JsonElement e : list("users")) {
            JsonObject member = e.getAsJsonObject();
            if (member != user && str(member, "family_id").equals(str(user, "family_id"))) {
                member.addProperty("family_id", newId());
                member.addProperty("type", 0);
            }
        }
        return status(OK);
    }

    private JsonObject transfer(JsonObject user, JsonObject member) {
        if (user.get("type").getAsInt() != 0) {
            return status("1007");
        }
        if (member == null || member == user || !str(member, "family_id").equals(str(user, "family_id"))) {
            return status("1001");
        }
        member.addProperty("type", 0);
        user.addProperty("type", 1);
        JsonObject answer = status(OK);
        answer.addProperty("msg", str(member, "nickname") + " is the family's admin now");
        return answer;
    }

    private JsonObject rename(JsonObject user, JsonObject member, String nickname) {
        if (member == null || !str(member, "family_id").equals(str(user, "family_id"))) {
            return status("1001");
        }
        member.addProperty("nickname", nickname);
        return status(OK);
    }

    private static final int MAX_MEMBERS = 8;

    private JsonObject invite(JsonObject user, String phone) {
        String family = str(user, "family_id");
        JsonObject member = find("users", "phone", phone);
        if (member != null && str(member, "family_id").equals(family)) {
            return status("1004");
        }
        int size = 0;
        for (JsonElement e : list("users")) {
            size += str(e.getAsJsonObject(), "family_id").equals(family) ? 1 : 0;
        }
        if (size >= MAX_MEMBERS) {
            return status("1005");
        }
        if (member == null) {
            member = new JsonObject();
            member.addProperty("user_id", newId());
            member.addProperty("phone", phone);
            member.addProperty("nickname", phone);
            member.addProperty("user_head", "");
            list("users").add(member);
        }
        member.addProperty("family_id", family);
        member.addProperty("type", 1);
        JsonObject joined = new JsonObject();
        joined.addProperty("family_id", family);
        joined.addProperty("type", "1");
        joined.addProperty("nickname", str(member, "nickname"));
        joined.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        list("sys_messages").add(joined);
        return status(OK);
    }

    /** Keeps an uploaded file and gives its address, or "" when the request has none. */
    private String save(Request r, String part) {
        byte[] file = r.uploads.get(part);
        if (file == null) {
            return "";
        }
        String name = newId() + "_" + r.get(part);
        files.put(name, file);
        return getBaseUrl() + "/files/" + name;
    }

    private JsonObject uploadPhoto(Request r, JsonObject user) {
        String messageId = r.get("nns_message_id");
        JsonObject photo = new JsonObject();
        photo.addProperty("id", newId());
        photo.addProperty("family_id", str(user, "family_id"));
        photo.addProperty("image", save(r, "nns_image"));
        photo.addProperty("title", r.get("nns_title"));
        list("photos").add(photo);
        if (messageId == null || messageId.isEmpty()) {
            JsonObject message = news(user, "3", 0, r.get("nns_total_num"));
            message.addProperty("image", str(photo, "image"));
            messageId = str(message, "id");
        }
        JsonObject answer = status(OK);
        answer.addProperty("message_id", messageId);
        return answer;
    }

    private JsonObject post(Request r, JsonObject user) {
        JsonObject message = news(user, "6", 0, r.get("nns_content"));
        message.addProperty("address", r.get("nns_address"));
        message.addProperty("image", save(r, "nns_image"));
        message.addProperty("audio", save(r, "nns_audio"));
        message.addProperty("vide", save(r, "nns_video"));
        return status(OK);
    }

    /**
     * The user's messages to support (user "我", time in seconds since 1970) and support's answers
     * to the user in the state ({to, user, content, time}).
     */
    private JsonArray feedback(JsonObject user) {
        JsonArray talk = new JsonArray();
        String id = str(user, "user_id");
        for (JsonElement e : list("feedback")) {
            JsonObject said = e.getAsJsonObject();
            if (str(said, "user_id").equals(id) || str(said, "to").equals(id)) {
                JsonObject row = new JsonObject();
                row.addProperty("user", str(said, "user_id").equals(id) ? "我" : str(said, "user"));
                row.addProperty("content", str(said, "content"));
                row.addProperty("time", str(said, "time"));
                talk.add(row);
            }
        }
        return talk;
    }

    /** Adds a message to the family's feed (lists keep the oldest first). */
    private JsonObject news(JsonObject user, String type, int opcode, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("id", newId());
        message.addProperty("family_id", str(user, "family_id"));
        message.addProperty("user_id", str(user, "user_id"));
        message.addProperty("nickname", str(user, "nickname"));
        message.addProperty("user_head", str(user, "user_head"));
        message.addProperty("type", type);
        message.addProperty("opcode", opcode);
        message.addProperty("content", content);
        message.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        list("news").add(message);
        return message;
    }

    /** The family's entries of a list, newest first; type "8" (all) or absent keeps every type. */
    private JsonArray filter(String name, String family, String type) {
        JsonArray result = new JsonArray();
        for (int i = list(name).size() - 1; i >= 0; i--) {
            JsonObject item = list(name).get(i).getAsJsonObject();
            if (family.equals(str(item, "family_id"))
                    && (type == null || type.equals("8") || type.equals(str(item, "type")))) {
                result.add(item);
            }
        }
        return result;
    }

    private JsonObject page(JsonArray all, int page) {
        JsonArray data = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) {
            data.add(all.get(i));
        }
        JsonObject answer = withData(status(OK), data);
        answer.addProperty("page", page);
        answer.addProperty("total_page", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return answer;
    }

    // ---- state helpers ----

    private String newId() {
        return String.valueOf(nextId++);
    }

    JsonArray list(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
    }

    JsonObject find(String list, String key, String value) {
        for (JsonElement e : list(list)) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray removeAll(String list, String key, String value) {
        JsonArray removed = new JsonArray();
        for (Iterator<JsonElement> it = list(list).iterator(); it.hasNext();) {
            JsonElement e = it.next();
            if (str(e.getAsJsonObject(), key).equals(value)) {
                removed.add(e);
                it.remove();
            }
        }
        return removed;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject withData(JsonObject answer, JsonArray data) {
        answer.add("data", data);
        return answer;
    }

    /** The fields of a request: the query, a form body, or the parts of a multipart body. */
    static class Request {
        final Map<String, String> fields = new HashMap<String, String>();
        final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

        Request(HttpExchange exchange) throws IOException {
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        String get(String name) {
            return fields.get(name);
        }

        int getInt(String name) {
            String value = fields.get(name);
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.length() - 2);
                String name = between(headers, "name=\"", "\"");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=\"")) {
                    uploads.put(name, bytes);
                    fields.put(name, between(headers, "filename=\"", "\""));
                } else {
                    fields.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String between(String s, String start, String end) {
            int i = s.indexOf(start) + start.length();
            return s.substring(i, s.indexOf(end, i));
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
