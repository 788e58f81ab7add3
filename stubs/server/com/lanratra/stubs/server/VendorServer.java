/*
 * Stand-in for the bracelet vendor's servers: the data centre API (/ronaldo-dc: GPS upload that
 * issues a weather key; /ronaldo-weather: the forecast for a key; /ronaldo-member: the account
 * sync of the serverdataload library), the dial info and dial files, the firmware update info and
 * firmware files, and the member head images. One HTTP server answering on every port it is given;
 * all answers are built from the data folder (stubs/data) and from what clients sent before.
 * Start: new VendorServer(new File("stubs/data")).start(80, 8081).
 */
package com.lanratra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every server started shares one handler, which logs each request, then routes it by path, sends
 * any exception out as a 500 answer, and serves every other path as a file from the data folder.
 * Answers from the data centre and member APIs come from result, with error_code as the outcome
 * and body as the payload. State is shared through synchronized collections: a gps_upload adds a
 * random key to weatherKeys, and the weather request must then present it; fitness_upload adds
 * records to uploads, which fitness merges with fitness.json for later key_download and
 * fitness_download calls on that member. File lookups go through local, which maps a URL path into
 * the data folder and returns null for anything that resolves outside it.
 */
public class VendorServer {
    private final File data;
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> positions = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Set<String> weatherKeys = Collections.synchronizedSet(new HashSet<String>());

    public VendorServer(File data) {
        this.data = data;
    }

    public VendorServer start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** Forgets the requests, positions and uploads kept so far (a server shared by several runs). */
    public void clear() {
        requests.clear();
        positions.clear();
        uploads.clear();
    }

    /** "METHOD path?query" of every request, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Bodies of the accepted gps_upload requests. */
    public List<JSONObject> positions() {
        return new ArrayList<>(positions);
    }

    /** Fitness records taken by fitness_upload, each with its memberid and vid. */
    public List<JSONObject> uploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.equals("/ronaldo-dc")) {
                sendJson(ex, 200, dataCentre(new String(in, StandardCharsets.UTF_8)));
            } else if (path.equals("/ronaldo-member")) {
                sendJson(ex, 200, member(new String(in, StandardCharsets.UTF_8)));
            } else if (path.equals("/ronaldo-weather")) {
                weather(ex);
            } else if (path.matches(".*/dialinfo/[^/]+/dail\\.json")) {
                dialInfo(ex, path);
            } else if (path.matches(".*/fwupdater/[^/]+/[^/]+/update\\.json")) {
                updateInfo(ex, path);
            } else {
                sendFile(ex, path);
            }
        } catch (Exception e) {
            sendJson(ex, 500, result(500, null));
        }
    }

    // action_cmd gps_upload: keeps the position and issues a weather key for it
    private JSONObject dataCentre(String request) {
        try {
            JSONObject json = new JSONObject(request);
            JSONObject body = json.getJSONObject("body");
            if (!json.getString("action_cmd").equals("gps_upload")) {
                return result(405, null);
            }
            double lat = Double.parseDouble(body.getString("lat"));
            double lon = Double.parseDouble(body.getString("long"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                return result(402, null);
            }
            positions.add(body);
            String key = UUID.randomUUID().toString().replace("-", "");
            weatherKeys.add(key);
            return result(200, new JSONObject().put("weather_key", key));
        } catch (JSONException | RuntimeException e) {
            return result(400, null);
        }
    }

    // GET /ronaldo-weather?key=&lat=&lon=: the forecast of the nearest station in weather/stations.json
    private void weather(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (!weatherKeys.contains(query.get("key"))) {
            sendJson(ex, 401, result(401, null));
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            sendJson(ex, 400, result(400, null));
            return;
        }
        JSONArray stations = new JSONArray(read(new File(data, "weather/stations.json")));
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < stations.length(); i++) {
            JSONObject s = stations.getJSONObject(i);
            double d = Math.pow(s.getDouble("lat") - lat, 2) + Math.pow(s.getDouble("lon") - lon, 2);
            if (d < best) {
                best = d;
                nearest = s;
            }
        }
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        JSONArray list = new JSONArray();
        JSONArray days = nearest.getJSONArray("days");
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            list.put(new JSONObject().put("time", day.getTimeInMillis() / 1000).put("weather", d.getInt("type"))
                    .put("temp", d.getInt("cur")).put("temp_min", d.getInt("low")).put("temp_max", d.getInt("high")));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        sendJson(ex, 200, result(200, new JSONObject().put("city", nearest.getString("city")).put("list", list)));
    }

    // the serverdataload library: key record, member profile, fitness download and upload
    private JSONObject member(String request) {
        try {
            JSONObject json = new JSONObject(request);
            JSONObject body = json.getJSONObject("body");
            String mid = body.getString("memberid");
            File dir = new File(data, "member/" + mid);
            if (mid.isEmpty() || mid.contains("/") || mid.contains("..") || !dir.isDirectory()) {
                return result(404, null);
            }
            String profile = read(new File(dir, "profile.json"));
            List<JSONObject> records = fitness(dir, mid);
            switch (json.getString("action_cmd")) {
                case "key_download":
                    long latest = 0;
                    for (JSONObject r : records) {
                        latest = Math.max(latest, r.getLong("timestamp"));
                    }
                    return result(200, new JSONObject().put("memberid", mid)
                            .put("member", profile.hashCode() & 0x7fffffff).put("fitness", latest));
                case "member_download":
                    return result(200, new JSONObject(profile).put("version", profile.hashCode() & 0x7fffffff));
                case "fitness_download":
                    long since = body.optLong("since", 0);
                    JSONArray datalist = new JSONArray();
                    for (JSONObject r : records) {
                        if (r.getLong("timestamp") > since) {
                            datalist.put(r);
                        }
                    }
                    return result(200, new JSONObject().put("datalist", datalist));
                case "fitness_upload":
                    JSONArray in = body.getJSONArray("datalist");
                    JSONArray idlist = new JSONArray();
                    for (int i = 0; i < in.length(); i++) {
                        JSONObject r = in.getJSONObject(i);
                        if (r.has("id") && r.has("timestamp") && r.has("mac_id")) {
                            uploads.add(new JSONObject(r.toString()).put("memberid", mid).put("vid", body.getString("vid")));
                            idlist.put(r.getString("id"));
                        }
                    }
                    return result(200, new JSONObject().put("idlist", idlist));
                default:
                    return result(405, null);
            }
        } catch (JSONException | IOException | RuntimeException e) {
            return result(400, null);
        }
    }

    // the member's records from fitness.json and those uploaded since the start
    private List<JSONObject> fitness(File dir, String mid) throws IOException, JSONException {
        List<JSONObject> records = new ArrayList<>();
        File file = new File(dir, "fitness.json");
        if (file.exists()) {
            JSONArray array = new JSONArray(read(file));
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
        }
        for (JSONObject r : uploads()) {
            if (r.getString("memberid").equals(mid)) {
                records.add(r);
            }
        }
        return records;
    }

    // dail.json of a product: every *.bin in its folder, with the image of the same name and the real MD5
    private void dialInfo(HttpExchange ex, String path) throws IOException, JSONException {
        String dirPath = path.substring(0, path.lastIndexOf('/') + 1);
        File dir = local(dirPath);
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".bin"));
        if (files == null || files.length == 0) {
            sendJson(ex, 404, result(404, null));
            return;
        }
        Arrays.sort(files);
        JSONArray list = new JSONArray();
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - 4);
            list.put(new JSONObject().put("name", name).put("filename", f.getName())
                    .put("image", name + ".png").put("md5", md5(f)));
        }
        JSONObject info = new JSONObject().put("expire", 86400)
                .put("domain", "http://" + ex.getRequestHeaders().getFirst("Host") + dirPath).put("daillist", list);
        sendJson(ex, 200, info);
    }

    // update.json of a firmware version: the newest file of its folder
    private void updateInfo(HttpExchange ex, String path) throws IOException, JSONException {
        String dirPath = path.substring(0, path.lastIndexOf('/') + 1);
        File dir = local(dirPath);
        String[] files = dir == null ? null : dir.list();
        if (files == null || files.length == 0) {
            sendJson(ex, 404, result(404, null));
            return;
        }
        Arrays.sort(files);
        String file = files[files.length - 1];
        JSONObject info = new JSONObject().put("versionCode", file.substring(0, file.lastIndexOf('.')))
                .put("fwUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + dirPath + file);
        sendJson(ex, 200, new JSONObject().put("updateInfo", info));
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        File f = local(path);
        if (f == null || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // URL path -> data folder: .../dialinfo/<key>/x -> dialinfo/<key>/x, .../fwupdater/<lang>/<ver>/x ->
    // fwupdater/<ver>/x (one folder for every language), others as they are; null outside the folder
    private File local(String path) throws IOException {
        String p = path;
        if (p.contains("/dialinfo/")) {
            p = p.substring(p.indexOf("/dialinfo/"));
        } else if (p.contains("/fwupdater/")) {
            p = p.substring(p.indexOf("/fwupdater/")).replaceFirst("^/fwupdater/[^/]+/", "/fwupdater/");
        }
        File f = new File(data, p);
        return f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator) ? f : null;
    }

    private static JSONObject result(int code, JSONObject body) {
        try {
            JSONObject json = new JSONObject().put("error_code", code);
            return body == null ? json : json.put("body", body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(File f) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
