/*
 * The server locations the SDK uses, all built on BASE_URL. URL_ constants name pages, and API_
 * constants name the endpoints called from code, such as API_PAYMENT_VERIFY from CmdPayment.
 */
package com.caldaza.utils;

public class Constants {
    /** The game server's host; a run maps this name to its own machine. */
    public static final String DOMAIN_NAME = "caldaza.example";
    /**
     * These are compile-time constants, so javac copies their values into the classes that use
     * them, and a new DOMAIN_NAME needs those classes rebuilt too. Every constant below is
     * BASE_URL plus a path; for example, URL_ACCOUNT ends in /account.
     */
    public static final String BASE_URL = "http://" + DOMAIN_NAME;

    public static final String URL_USER = BASE_URL + "/user/login";
    public static final String URL_PAYMENT = BASE_URL + "/payment";
    public static final String URL_DASHBOARD = BASE_URL + "/dashboard";
    public static final String URL_ACCOUNT = BASE_URL + "/account";

    public static final String API_GAME_CONFIG = BASE_URL + "/api/game/config";
    public static final String API_USER_INFO = BASE_URL + "/api/user/info";
    public static final String API_LOGOUT = BASE_URL + "/api/user/logout";
    public static final String API_CHARACTER = BASE_URL + "/api/user/character";
    public static final String API_EVENT = BASE_URL + "/api/event";
    public static final String API_PUSH_REGISTER = BASE_URL + "/api/push/register";
    public static final String API_PAYMENT_VERIFY = BASE_URL + "/api/payment/verify";
    public static final String API_ADS_POPUP = BASE_URL + "/api/ads/popup";
    public static final String API_ADS_OFFERS = BASE_URL + "/api/ads/offers";
}
