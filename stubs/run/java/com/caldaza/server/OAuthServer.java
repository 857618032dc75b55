/*
 * Registration runs validate, req-active-code, confirm-code, then reset-pwd or update-profile. The
 * pending map ties a phone to its code and token. A right code moves the phone into confirmed
 * under a fresh token, and that token with the same phone unlocks the last two steps. Login needs
 * the password that reset-pwd sets.
 */
package com.caldaza.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OAuth server at https://oauth.zaloapp.com (the paths the first commit names).
 * Accounts live in memory. An activation code is "sent" by putting it in {@link #sms} under the
 * phone number, as an SMS would reach the user; the code comes back encrypted with the private key
 * the tracking stand-in issued for the sender's sdkId.
 */
public class OAuthServer {
    public static class Account {
        public long uid;
        public String phone, password = "", displayName = "", gender = "", dob = "";
        public byte[] avatar;
    }

    static class Pending {
        String code, token;
        long sentAt;
    }

    /** Phone number -> the last activation code sent to it. */
    public static final Map<String, String> sms = new ConcurrentHashMap<>();
    /** Phone number -> account. */
    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /** Token handed out after a right code -> phone number. */
    private static final Map<String, String> confirmed = new ConcurrentHashMap<>();
    private static final AtomicLong nextUid = new AtomicLong(7000000001L);
    private static final SecureRandom random = new SecureRandom();
    static final long RESEND_AFTER = 30000;

    static void register(HttpServer s) {
        s.createContext("/v2/auth", OAuthServer::auth);
        s.createContext("/v2/auth/login", OAuthServer::login);
        s.createContext("/v2/term", ex -> page(ex, "<h1>Điều khoản sử dụng</h1><p>Stand-in terms page.</p>"));
        s.createContext("/v2/mobile/register/validate", ex -> StandInServer.json(ex, validate(form(ex))));
        s.createContext("/v2/mobile/register/req-active-code", OAuthServer::requestCode);
        s.createContext("/v2/mobile/register/confirm-code", OAuthServer::confirmCode);
        s.createContext("/v2/mobile/register/reset-pwd", OAuthServer::resetPassword);
        s.createContext("/v2/mobile/register/update-profile", OAuthServer::updateProfile);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return StandInServer.form(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
    }

    private static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** The login page; an app without an app id gets 203, as when the server wants the native app. */
    private static void auth(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String appId = q.getOrDefault("app_id", "");
        if (appId.isEmpty() || appId.equals("0")) {
            StandInServer.reply(ex, 203, new byte[0]);
            return;
        }
        String alert = "";
        if (q.containsKey("zalert")) {
            alert = new String(Base64.getDecoder().decode(q.get("zalert")), StandardCharsets.UTF_8);
        }
        page(ex, "<p class='alert'>" + alert + "</p><form method='post' action='/v2/auth/login'>"
                + "<input type='hidden' name='pkg_name' value='" + q.getOrDefault("pkg_name", "") + "'>"
                + "<input id='phone' name='phone'><input name='password' type='password'><button>Đăng nhập</button></form>"
                + "<a onclick='zdk.register()'>Đăng ký</a> <a onclick=\"zdk.forgotPassword(document.getElementById('phone').value)\">Quên mật khẩu</a>");
    }

    /** A right phone and password: a redirect to the app's callback URL with the login result. */
    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        Account a = accounts.get(f.getOrDefault("phone", ""));
        if (a == null || a.password.isEmpty() || !a.password.equals(f.get("password"))) {
            page(ex, "<p class='alert'>Số điện thoại hoặc mật khẩu không đúng.</p>");
            return;
        }
        ex.getResponseHeaders().add("Location", "http://" + f.get("pkg_name") + "?uid=" + a.uid + "&code=" + token()
                + "&display_name=" + URLEncoder.encode(a.displayName, StandardCharsets.UTF_8) + "&zprotect=0");
        StandInServer.reply(ex, 302, new byte[0]);
    }

    private static JsonObject validate(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        boolean forgot = "1".equals(f.get("isForgotPwd"));
        if (!phone.matches("[0-9]{6,15}")) return StandInServer.error(-1, "Số điện thoại không hợp lệ.");
        if (!forgot && accounts.containsKey(phone)) {
            JsonObject json = StandInServer.error(-1030, "Số điện thoại " + phone + " đã được đăng ký. Vui lòng đăng nhập.");
            json.addProperty("phone", phone);
            return json;
        }
        if (forgot && !accounts.containsKey(phone)) return StandInServer.error(-1, "Số điện thoại chưa được đăng ký.");
        return StandInServer.ok(new JsonObject());
    }

    private static void requestCode(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        JsonObject json = validate(f);
        String phone = f.get("phone");
        if (json.get("error").getAsInt() == 0) {
            Pending p = pending.get(phone);
            JsonObject data = new JsonObject();
            // Within 30 s of the last code, the old token comes back with error -1031 and no new
            // code: a request 10 s after the first gets this, one 31 s after it replaces code and
            // token.
            if (p != null && System.currentTimeMillis() - p.sentAt < RESEND_AFTER) {
                json = StandInServer.error(-1031, "Mã kích hoạt đã được gửi đến " + phone + ". Vui lòng kiểm tra tin nhắn.");
            } else {
                p = new Pending();
                p.code = String.format("%04d", random.nextInt(10000));
                p.token = token();
                p.sentAt = System.currentTimeMillis();
                pending.put(phone, p);
                sms.put(phone, p.code);
            }
            data.addProperty("token", p.token);
            json.add("data", data);
        }
        StandInServer.json(ex, json);
    }

    private static void confirmCode(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String phone = f.getOrDefault("phone", "");
        Pending p = pending.get(phone);
        String code = decrypt(StandInServer.privateKeys.get(f.getOrDefault("sdkId", "")), f.getOrDefault("activeCode", ""));
        if (p == null || !p.token.equals(f.get("token")) || !p.code.equals(code)) {
            StandInServer.json(ex, StandInServer.error(-1, "Mã kích hoạt không chính xác."));
            return;
        }
        // Removing the pending entry makes each code good for one confirmation only.
        pending.remove(phone);
        Account a = accounts.computeIfAbsent(phone, k -> {
            Account n = new Account();
            n.uid = nextUid.getAndIncrement();
            n.phone = k;
            return n;
        });
        String next = token();
        confirmed.put(next, phone);
        JsonObject data = new JsonObject();
        data.addProperty("token", next);
        data.addProperty("uid", a.uid);
        data.addProperty("display_name", a.displayName);
        data.addProperty("gender", a.gender);
        StandInServer.json(ex, StandInServer.ok(data));
    }

    /** AES as Utils.encrypt does it, undone with the same key; null when it can't be. */
    private static String decrypt(String key, String b64) {
        try {
            // The AES key is the first 16 bytes of the SHA-256 of the key text. A missing key or
            // bad Base64 throws inside the try and gives null, which matches no code.
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Account confirmedAccount(Map<String, String> f) {
        String phone = confirmed.get(f.getOrDefault("token", ""));
        return phone != null && phone.equals(f.get("phone")) ? accounts.get(phone) : null;
    }

    private static void resetPassword(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        Account a = confirmedAccount(f);
        String passwd = f.getOrDefault("passwd", "");
        if (a == null || passwd.length() < 4) {
            StandInServer.json(ex, StandInServer.error(-1, a == null ? "Phiên đăng ký đã hết hạn." : "Mật khẩu phải có ít nhất 4 ký tự."));
            return;
        }
        a.password = passwd;
        JsonObject data = new JsonObject();
        data.addProperty("uid", a.uid);
        data.addProperty("display_name", a.displayName);
        data.addProperty("phone", a.phone);
        data.addProperty("dob", a.dob);
        data.addProperty("gender", a.gender);
        data.addProperty("code", token());
        data.addProperty("zprotect", 0);
        data.addProperty("socialId", "");
        StandInServer.json(ex, StandInServer.ok(data));
    }

    private static void updateProfile(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        byte[] avatar = multipart(ex, f);
        Account a = confirmedAccount(f);
        if (a == null || f.getOrDefault("displayName", "").isEmpty()) {
            StandInServer.json(ex, StandInServer.error(-1, a == null ? "Phiên đăng ký đã hết hạn." : "Vui lòng nhập họ tên."));
            return;
        }
        a.displayName = f.get("displayName");
        a.gender = f.getOrDefault("gender", "");
        a.dob = f.getOrDefault("dob", "");
        a.avatar = avatar;
        StandInServer.json(ex, StandInServer.ok(new JsonObject()));
    }

    /** Puts the text fields of a multipart body in fields; returns the file part's bytes, or null. */
    private static byte[] multipart(HttpExchange ex, Map<String, String> fields) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // Reading as ISO-8859-1 maps each byte to one char, so file bytes come back unchanged, and
        // text fields are re-read as UTF-8.
        String body = new String(StandInServer.body(ex), StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : body.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            // Parts without a blank line, such as the preamble and the closing "--", are skipped.
            if (split < 0) continue;
            String head = part.substring(0, split);
            // The last two chars dropped are the CRLF that ends each part before the next
            // boundary.
            String value = part.substring(split + 4, part.length() - 2);
            int n = head.indexOf("name=\"") + 6;
            String name = head.substring(n, head.indexOf('"', n));
            if (head.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void page(HttpExchange ex, String html) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        StandInServer.reply(ex, 200, ("<!DOCTYPE html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
