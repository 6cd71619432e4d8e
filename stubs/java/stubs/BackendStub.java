// Stand-in for the service's backend (not the real server): see the class comment below.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service's backend stand-in: replaces the service's backend, which no machine here has.
 * An HTTP JSON server on 127.0.0.1 (a free port) answering the app's API (CloudPlayApi) from its
 * own state: accounts (Basic credentials on every request), games, news and tariffs from
 * stubs/backend-data.json, reports and session history from each account's sessions, notification
 * settings, tariff change with the 24-hour downgrade rule, password change, and the queue for its
 * one cloud PC, the streaming host stand-in at hostAddress. While an approval exists a monitor
 * polls the host's /serverinfo and records the approved account's session from the game's start
 * to its end, which finishes the approval.
 */
public class BackendStub {
    private static final Pattern GAME = Pattern.compile("<currentgame>(\\d+)</currentgame>");
    private static final Pattern GAME_NAME = Pattern.compile("<currentgamename>(.*?)</currentgamename>");

    private final String hostAddress;
    private final JSONObject data;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final List<String> waiting = new ArrayList<>();
    private final Set<String> finished = new HashSet<>();
    private String approved;
    private long gameStart;
    private String gameName;
    private HttpServer server;
    /** The status requests of each account, for the tests to count. */
    public final Map<String, Integer> statusRequests = new ConcurrentHashMap<>();

    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendStub(String hostAddress) throws Exception {
        this.hostAddress = hostAddress;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8));
        JSONObject seeded = data.getJSONObject("accounts");
        for (Iterator<String> names = seeded.keys(); names.hasNext(); ) {
            String name = names.next();
            add(name, seeded.getJSONObject(name));
        }
    }

    /** Starts the stand-in on 127.0.0.1 (a free port); hostAddress is the streaming host's "127.0.0.1:PORT". */
    public static BackendStub start(String hostAddress) {
        try {
            BackendStub stub = new BackendStub(hostAddress);
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stub.server.createContext("/api/", stub::serve);
            stub.server.setExecutor(Executors.newFixedThreadPool(4, r -> daemon(r, "backend-stub")));
            stub.server.start();
            daemon(stub::monitor, "backend-stub-monitor").start();
            return stub;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The base URL the app's API is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an account with no sessions and the default notification settings. */
    public synchronized void addAccount(String username, String password, String firstName, String lastName,
                                        double balance, int groupId) {
        try {
            add(username, new JSONObject().put("password", password).put("first_name", firstName)
                    .put("last_name", lastName).put("balance", balance).put("group_id", groupId));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void add(String username, JSONObject account) throws JSONException {
        if (!account.has("sessions")) account.put("sessions", new JSONArray());
        account.put("notifications", new JSONObject().put("queue", true).put("news", true).put("promo", false));
        accounts.put(username, account);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            synchronized (this) {
                answer = handle(route, user(ex.getRequestHeaders().getFirst("Authorization")),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
            if ("approved".equals(answer.optString("status"))) answer.put("ps_active", hostInfo() != null);
        } catch (Exception e) {
            code = e instanceof Refused ? ((Refused) e).code : 500;
            answer = new JSONObject(Map.of("success", false, "message", String.valueOf(e.getMessage())));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The account named by valid Basic credentials; anything else is refused. */
    private synchronized String user(String authorization) throws JSONException {
        String[] pair = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JSONObject account = pair.length == 2 ? accounts.get(pair[0]) : null;
        if (account == null || !account.getString("password").equals(pair[1])) {
            throw new Refused(401, "Неверный логин или пароль");
        }
        return pair[0];
    }

    private JSONObject handle(String route, String user, JSONObject in) throws JSONException {
        JSONObject account = accounts.get(user);
        JSONObject ok = new JSONObject().put("success", true);
        switch (route) {
            case "POST /api/login":
            case "GET /api/profile":
                return ok.put("data", profile(user));
            case "POST /api/profile":
                account.put("first_name", in.getString("first_name")).put("last_name", in.getString("last_name"));
                return ok.put("message", "Профиль сохранён").put("data", profile(user));
            case "GET /api/reports": {
                JSONArray sessions = account.getJSONArray("sessions");
                long seconds = 0;
                for (int i = 0; i < sessions.length(); i++) seconds += sessions.getJSONObject(i).getLong("duration");
                return ok.put("data", new JSONObject().put("login_count", sessions.length())
                        .put("login_time", String.format(Locale.US, "%.1fh", seconds / 3600.0)));
            }
            case "GET /api/games":
                return ok.put("data", data.getJSONArray("games"));
            case "GET /api/news":
                return ok.put("data", data.getJSONArray("news"));
            case "GET /api/tariffs": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < tariffs().length(); i++) {
                    JSONObject t = new JSONObject(tariffs().getJSONObject(i).toString());
                    if (t.getInt("group_id") == account.getInt("group_id")) {
                        t.put("active_subscription", new JSONObject().put("group_id", t.getInt("group_id")));
                    }
                    list.put(t);
                }
                return ok.put("data", list);
            }
            case "POST /api/tariffs/change": {
                JSONObject from = tariff(account.getInt("group_id"));
                JSONObject to = tariff(in.getInt("group_id"));
                if (to == null) throw new Refused(404, "Тариф не найден");
                long now = System.currentTimeMillis();
                if (to.getDouble("price") < from.getDouble("price")) {
                    if (now - account.optLong("upgraded_at") < 24 * 3600 * 1000L) {
                        throw new Refused(400, "Понизить тариф можно только через 24 часа после повышения");
                    }
                } else if (to.getDouble("price") > from.getDouble("price")) {
                    account.put("upgraded_at", now);
                }
                account.put("group_id", to.getInt("group_id"));
                return ok.put("message", "Тариф изменён на " + to.getString("name_ru"));
            }
            case "GET /api/status":
                statusRequests.merge(user, 1, Integer::sum);
                return status(user, ok);
            case "POST /api/queue":
                finished.remove(user);
                if (!waiting.contains(user) && !user.equals(approved)) waiting.add(user);
                advance();
                return status(user, ok);
            case "POST /api/unpin":
                waiting.remove(user);
                finished.remove(user);
                if (user.equals(approved)) {
                    approved = null;
                    advance();
                }
                return ok.put("message", "Вы покинули очередь");
            case "GET /api/notifications":
                return ok.put("data", account.getJSONObject("notifications"));
            case "POST /api/notifications":
                account.put("notifications", new JSONObject().put("queue", in.getBoolean("queue"))
                        .put("news", in.getBoolean("news")).put("promo", in.getBoolean("promo")));
                return ok.put("message", "Сохранено");
            case "POST /api/password":
                account.put("password", in.getString("password"));
                return ok.put("message", "Пароль изменён");
            case "GET /api/sessions":
                return ok.put("result", account.getJSONArray("sessions"));
            default:
                throw new Refused(404, "Неизвестный запрос: " + route);
        }
    }

    private JSONObject profile(String user) throws JSONException {
        JSONObject account = accounts.get(user);
        JSONObject tariff = tariff(account.getInt("group_id"));
        return new JSONObject().put("username", user).put("first_name", account.getString("first_name"))
                .put("last_name", account.getString("last_name")).put("balance", account.getDouble("balance"))
                .put("group_id", tariff.getInt("group_id")).put("group_name", tariff.getString("name_ru"))
                .put("hourly_rate", "hourly".equals(tariff.getString("type")) ? tariff.getDouble("price") : 0);
    }

    private JSONArray tariffs() {
        return data.optJSONArray("tariffs");
    }

    private JSONObject tariff(int groupId) {
        for (int i = 0; i < tariffs().length(); i++) {
            if (tariffs().optJSONObject(i).optInt("group_id") == groupId) return tariffs().optJSONObject(i);
        }
        return null;
    }

    /** A tariff without a queue: navbatsiz true. */
    private boolean queueless(String user) {
        return tariff(accounts.get(user).optInt("group_id")).optBoolean("navbatsiz");
    }

    /** The waiting accounts in turn: those on a tariff without a queue first, then by arrival. */
    private List<String> order() {
        List<String> order = new ArrayList<>(waiting);
        order.sort(Comparator.comparing(u -> !queueless(u)));
        return order;
    }

    /** Approves the first waiting account when the PC is free. */
    private void advance() {
        if (approved == null && !waiting.isEmpty()) {
            approved = order().get(0);
            waiting.remove(approved);
            gameStart = 0;
        }
    }

    private JSONObject status(String user, JSONObject ok) throws JSONException {
        if (user.equals(approved)) {
            return ok.put("status", "approved").put("ip_address", hostAddress)
                    .put("port", Integer.parseInt(hostAddress.split(":")[1]));
        }
        if (waiting.contains(user)) {
            int position = order().indexOf(user) + 1;
            boolean canSkip = false;
            for (int i = 0; i < tariffs().length(); i++) {
                canSkip |= tariffs().optJSONObject(i).optBoolean("navbatsiz") && !queueless(user);
            }
            return ok.put("status", "pending").put("queue_position", position)
                    .put("queue_message", "Ваше место в очереди: " + position).put("can_skip_queue", canSkip);
        }
        return ok.put("status", finished.contains(user) ? "finished" : "inactive");
    }

    /** The host's server info, or null when it does not answer within a second. */
    private String hostInfo() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + hostAddress + "/serverinfo").openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Every 500 ms while an approval exists: a game's start opens its session, its end records it. */
    private void monitor() {
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            String user;
            synchronized (this) {
                user = approved;
            }
            String info = user == null ? null : hostInfo();
            if (info == null) continue;
            Matcher game = GAME.matcher(info);
            Matcher name = GAME_NAME.matcher(info);
            try {
                observe(user, game.find() && !game.group(1).equals("0"), name.find() ? name.group(1) : "");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A game seen running opens the approved account's session; seen ended, records it and finishes the approval. */
    private synchronized void observe(String user, boolean playing, String name) throws JSONException {
        if (!user.equals(approved)) return;
        if (playing && gameStart == 0) {
            gameStart = System.currentTimeMillis();
            gameName = name;
        } else if (!playing && gameStart != 0) {
            accounts.get(user).getJSONArray("sessions").put(new JSONObject()
                    .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(gameStart)))
                    .put("duration", (System.currentTimeMillis() - gameStart) / 1000)
                    .put("game", gameName).put("pc_ip", hostAddress.split(":")[0]));
            finished.add(user);
            approved = null;
            advance();
        }
    }
}
