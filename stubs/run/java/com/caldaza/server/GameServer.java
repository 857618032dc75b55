/*
 * Every route answers through StandInServer's ok or error JSON. Players are kept by user name, and
 * login maps a fresh access token to its player until logout removes it. The info, character and
 * payment routes find the player through that token map, while the popup route scans players by
 * user id.
 */
package com.caldaza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the game's server at http://caldaza.example (a game's server is not rebuilt).
 * The game config comes from the app key itself: a key with "validation" in it is in validation
 * mode, "nodash" turns the dashboard off, "noads" the ads. Players register and log in with a
 * user name and password it keeps (no user name: a guest, whose hello asks for an upgrade); the
 * first user info of a day brings 100 daily coins. Events, characters and push tokens it was sent
 * are kept for a run to read.
 */
public class GameServer {
    public static class Player {
        public String userId, userName, password;
        public boolean guest;
        public String character = "";
        LocalDate lastHello;
    }

    public static final Map<String, Player> players = new ConcurrentHashMap<>();
    /** Each event it was sent: its form fields. */
    public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    /** Push token -> the user id it was registered with ("" before login). */
    public static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private static final Map<String, Player> tokens = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1001);

    static void register(HttpServer s) {
        s.createContext("/api/game/config", GameServer::config);
        s.createContext("/user/register", ex -> login(ex, true));
        s.createContext("/user/login", ex -> {
            if ("GET".equals(ex.getRequestMethod())) page(ex, "Đăng nhập", "<form method='post'><input name='username'>"
                    + "<input name='password' type='password'><button>Đăng nhập</button></form><a href='/user/register'>Đăng ký</a>");
            else login(ex, false);
        });
        s.createContext("/api/user/info", GameServer::info);
        s.createContext("/api/user/logout", ex -> {
            tokens.remove(fields(ex).getOrDefault("access_token", ""));
            StandInServer.json(ex, StandInServer.ok(new JsonObject()));
        });
        s.createContext("/api/user/character", ex -> {
            Map<String, String> f = fields(ex);
            Player p = tokens.get(f.getOrDefault("access_token", ""));
            if (p == null) {
                StandInServer.json(ex, StandInServer.error(-1, "invalid access token"));
                return;
            }
            p.character = f.get("area_id") + "/" + f.get("area_name") + "/" + f.get("role_id") + "/" + f.get("role_name");
            StandInServer.json(ex, StandInServer.ok(new JsonObject()));
        });
        s.createContext("/api/event", ex -> {
            events.add(fields(ex));
            StandInServer.json(ex, StandInServer.ok(new JsonObject()));
        });
        s.createContext("/api/push/register", ex -> {
            Map<String, String> f = fields(ex);
            pushTokens.put(f.getOrDefault("token", ""), f.getOrDefault("user_id", ""));
            StandInServer.json(ex, StandInServer.ok(new JsonObject()));
        });
        s.createContext("/api/payment/verify", GameServer::verify);
        s.createContext("/api/ads/popup", GameServer::popupAd);
        s.createContext("/api/ads/offers", ex -> {
            JsonArray offers = new JsonArray();
            for (int i = 1; i <= 3; i++) {
                JsonObject offer = new JsonObject();
                offer.addProperty("title", "Ưu đãi " + i + " cho người chơi " + StandInServer.query(ex).getOrDefault("user_id", ""));
                offer.addProperty("link", "http://caldaza.example/offers/" + i);
                offers.add(offer);
            }
            JsonObject json = StandInServer.ok(new JsonObject());
            json.add("data", offers);
            StandInServer.json(ex, json);
        });
        s.createContext("/ads/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            // The path after "/ads/" is drawn as text, so /ads/AD-1001.png is a 300 by 200 picture
            // reading "AD-1001.png".
            StandInServer.reply(ex, 200, BankServer.png(ex.getRequestURI().getPath().substring(5), 300, 200));
        });
        // Each name gets its own context, and its page only echoes the request URI under that name
        // as title.
        for (String name : new String[] {"dashboard", "payment", "account"}) {
            s.createContext("/" + name, ex -> page(ex, name, "<p>" + ex.getRequestURI() + "</p>"));
        }
    }

    /** The form fields of a POST body, or the query of a GET. */
    static Map<String, String> fields(HttpExchange ex) throws IOException {
        return "GET".equals(ex.getRequestMethod()) ? StandInServer.query(ex)
                : StandInServer.form(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
    }

    private static JsonObject menuItem(int id, String title, String command, String params, int priority) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", title);
        item.addProperty("command", command);
        item.addProperty("params", params);
        item.addProperty("priority", priority);
        return item;
    }

    private static void config(HttpExchange ex) throws IOException {
        String key = StandInServer.query(ex).getOrDefault("app_key", "");
        if (key.isEmpty()) {
            StandInServer.json(ex, StandInServer.error(-1, "app_key missing"));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", key);
        data.addProperty("validation_mode", key.contains("validation"));
        data.addProperty("dashboard_enabled", !key.contains("nodash"));
        data.addProperty("show_ads", !key.contains("noads"));
        JsonArray menu = new JsonArray();
        menu.add(menuItem(1, "Trang cá nhân", "dashboard", "", 1));
        menu.add(menuItem(2, "Sự kiện", "dashboard", "[{\"action\":\"http://caldaza.example/dashboard/events\",\"title\":\"Sự kiện\"}]", 3));
        menu.add(menuItem(3, "Fanpage", "mobOpenFanPage", "{\"url\":\"http://caldaza.example/fanpage\"}", 2));
        menu.add(menuItem(4, "Nhận quà", "mobOpenOfferWall", "", 0));
        data.add("menu", menu);
        StandInServer.json(ex, StandInServer.ok(data));
    }

    private static void login(HttpExchange ex, boolean register) throws IOException {
        Map<String, String> f = fields(ex);
        String name = f.getOrDefault("username", "").trim();
        Player p = players.get(name);
        if (register) {
            if (name.isEmpty() || f.getOrDefault("password", "").isEmpty() || p != null) {
                StandInServer.json(ex, StandInServer.error(-2, p != null ? "username taken" : "username and password needed"));
                return;
            }
            p = newPlayer(name, f.get("password"), false);
        } else if (name.isEmpty()) {
            // The guest's name takes the id newPlayer is about to hand out: with nextId at 1001,
            // the guest is guest1001 with user id 1001.
            p = newPlayer("guest" + nextId.get(), "", true);
        } else if (p == null || !p.password.equals(f.get("password"))) {
            StandInServer.json(ex, StandInServer.error(-3, "wrong username or password"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, p);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        StandInServer.json(ex, StandInServer.ok(data));
    }

    private static Player newPlayer(String name, String password, boolean guest) {
        Player p = new Player();
        p.userId = String.valueOf(nextId.getAndIncrement());
        p.userName = name;
        p.password = password;
        p.guest = guest;
        players.put(name, p);
        return p;
    }

    private static void info(HttpExchange ex) throws IOException {
        Player p = tokens.get(StandInServer.query(ex).getOrDefault("access_token", ""));
        if (p == null) {
            StandInServer.json(ex, StandInServer.error(-1, "invalid access token"));
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", p.userId);
        user.addProperty("account_id", "acc-" + p.userId);
        user.addProperty("username", p.userName);
        user.addProperty("vip", p.guest ? "0" : "1");
        user.addProperty("vip_image", "http://caldaza.example/vip/" + (p.guest ? 0 : 1) + ".png");
        // lastHello starts null, so a player's first info call always counts as the first of the
        // day.
        boolean firstToday = !LocalDate.now().equals(p.lastHello);
        p.lastHello = LocalDate.now();
        JsonObject daily = new JsonObject();
        daily.addProperty("type_hello", p.guest ? 2 : 1);
        daily.addProperty("title", "Thưởng đăng nhập hằng ngày");
        daily.addProperty("coin", firstToday ? 100 : 0);
        JsonObject timer = new JsonObject();
        timer.addProperty("title", "Quà online");
        timer.addProperty("end_time", System.currentTimeMillis() + 10 * 60 * 1000);
        JsonObject data = new JsonObject();
        data.add("user", user);
        data.add("user_daily", daily);
        data.addProperty("enable_timer", true);
        data.add("timer_data", timer);
        StandInServer.json(ex, StandInServer.ok(data));
    }

    /** An in-app purchase {"orderId", "productId": "gem_N"} by a logged-in player: its order, N gems for 2N cents. */
    private static void verify(HttpExchange ex) throws IOException {
        Map<String, String> f = fields(ex);
        Player p = tokens.get(f.getOrDefault("access_token", ""));
        JsonObject purchase;
        try {
            purchase = com.google.gson.JsonParser.parseString(f.getOrDefault("purchase", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            purchase = null;
        }
        if (p == null || purchase == null || !purchase.has("productId") || !purchase.get("productId").getAsString().startsWith("gem_")) {
            StandInServer.json(ex, StandInServer.error(-1, p == null ? "invalid access token" : "invalid purchase"));
            return;
        }
        // "gem_50" gives 50 gems, a platform_price of 100 and a game_price of 50.
        int gems = Integer.parseInt(purchase.get("productId").getAsString().substring(4));
        JsonObject order = new JsonObject();
        order.addProperty("user_id", p.userId);
        order.addProperty("order_id", purchase.has("orderId") ? purchase.get("orderId").getAsString() : UUID.randomUUID().toString());
        order.addProperty("order_product", purchase.get("productId").getAsString());
        order.addProperty("order_info", gems + " gems");
        order.addProperty("order_time", String.valueOf(System.currentTimeMillis()));
        order.addProperty("platform_price", String.valueOf(2 * gems));
        order.addProperty("game_price", String.valueOf(gems));
        order.addProperty("state", "");
        // Padding with "///" and splitting with limit -1 always leaves at least four entries. An
        // empty character therefore still gives empty role and area ids, and "a/A/r/R" gives area
        // a and role r.
        String[] c = (p.character + "///").split("/", -1);
        order.addProperty("game_role_id", c[2]);
        order.addProperty("game_area_id", c[0]);
        order.addProperty("is_sandbox", "1");
        StandInServer.json(ex, StandInServer.ok(order));
    }

    /** An ad for a known player ("user_id"); none for anyone else. */
    private static void popupAd(HttpExchange ex) throws IOException {
        String userId = StandInServer.query(ex).getOrDefault("user_id", "");
        if (players.values().stream().noneMatch(p -> p.userId.equals(userId))) {
            StandInServer.json(ex, StandInServer.error(-4, "no ad for this player"));
            return;
        }
        JsonObject ad = new JsonObject();
        ad.addProperty("image", "http://caldaza.example/ads/AD-" + userId + ".png");
        ad.addProperty("link", "http://caldaza.example/promo?user=" + userId);
        StandInServer.json(ex, StandInServer.ok(ad));
    }

    static void page(HttpExchange ex, String title, String body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        StandInServer.reply(ex, 200, ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
