/*
 * The routes share the captchas map: the pay form stores the code it draws per transaction and
 * submit compares against it. Status reads only the paid set, so finishing the form never marks a
 * payment paid.
 */
package com.caldaza.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Stand-in for a bank's card gateway and the payment's status URL (billing is not rebuilt):
 * GET /bank/pay?tranx=T: the card form with a captcha picture and an OTP field, in the form the
 * payment scripts read; POST /bank/submit: a right captcha and a 6-digit OTP finish the form, else the form comes
 * back with the same captcha and a message;
 * GET /bank/status?zacTranxID=T: returnCode 1 only once a test's own {@link #markPaid} call says so, else 0.
 */
public class BankServer {
    /** Transaction -> the captcha its form shows. */
    public static final Map<String, String> captchas = new ConcurrentHashMap<>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    static void register(HttpServer s) {
        s.createContext("/bank/pay", ex -> form(ex, StandInServer.query(ex).getOrDefault("tranx", ""), "form", ""));
        s.createContext("/bank/submit", BankServer::submit);
        s.createContext("/bank/status", BankServer::status);
    }

    /** Only a test calls this: the bank has taken the money for that transaction. */
    public static void markPaid(String tranx) {
        paid.add(tranx);
    }

    private static void form(HttpExchange ex, String tranx, String state, String message) throws IOException {
        // the error page keeps the captcha of the form, which the player still has in front of them
        String code = "form".equals(state) ? String.format("%04d", random.nextInt(10000)) : captchas.getOrDefault(tranx, "");
        captchas.put(tranx, code);
        String html = "<!DOCTYPE html><html><body><form method='post' action='/bank/submit' data-znp-button='THANH TOÁN'>"
                + "<input type='hidden' id='znp-state' value='" + state + "'><p id='znp-message'>" + message + "</p>"
                + "<input type='hidden' name='tranx' value='" + tranx + "'>"
                + "<input type='hidden' name='bankCode'><input type='hidden' name='cardName'><input type='hidden' name='cardNumber'>"
                + "<input type='hidden' name='cardMonth'><input type='hidden' name='cardYear'>"
                + "<input name='captcha' placeholder='Mã xác nhận' data-znp-position='1' data-znp-captcha='" + picture(code) + "'>"
                + "<input name='otp' type='password' placeholder='Mã OTP' data-znp-position='2'></form></body></html>";
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        StandInServer.reply(ex, 200, html.getBytes(StandardCharsets.UTF_8));
    }

    /** The code drawn on a small PNG, in Base64. */
    static String picture(String code) throws IOException {
        return Base64.getEncoder().encodeToString(png(code, 120, 40));
    }

    /** A white PNG with the text on it. */
    static byte[] png(String text, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.drawString(text, w / 3, h / 2 + 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void submit(HttpExchange ex) throws IOException {
        Map<String, String> f = StandInServer.form(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
        String tranx = f.getOrDefault("tranx", "");
        // A missing captcha field defaults to "-", which never equals a stored code, since those
        // are four digits or empty.
        if (!f.getOrDefault("captcha", "-").equals(captchas.get(tranx))) {
            form(ex, tranx, "error", "Mã xác nhận không đúng.");
        } else if (!f.getOrDefault("otp", "").matches("[0-9]{6}")) {
            form(ex, tranx, "error", "Mã OTP không đúng.");
        } else {
            form(ex, tranx, "done", "");
        }
    }

    private static void status(HttpExchange ex) throws IOException {
        String tranx = StandInServer.query(ex).getOrDefault("zacTranxID", "");
        JsonObject json = new JsonObject();
        json.addProperty("zacTranxID", tranx);
        json.addProperty("returnCode", paid.contains(tranx) ? 1 : 0);
        json.addProperty("returnMessage", paid.contains(tranx) ? "Giao dịch thành công." : "Giao dịch chưa được thanh toán.");
        StandInServer.json(ex, json);
    }
}
