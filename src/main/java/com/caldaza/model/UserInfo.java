/*
 * Gson target for the user info reply: the player's identity, today's hello and the float-button
 * timer settings. Nested objects stay null when the reply lacks them, so callers check getUser and
 * getUserDaily before use. timerData is kept as a raw Gson tree and is not mapped to a class.
 */
package com.caldaza.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/** The logged-in player from the game server. */
public class UserInfo {
    @SerializedName("user")
    private User user;
    @SerializedName("user_daily")
    private UserDaily userDaily;
    /**
     * A missing enable_timer leaves this false.
     */
    @SerializedName("enable_timer")
    private boolean enableTimer;
    /**
     * Because this is an untyped JsonObject, whatever keys the server sends are kept as they came.
     */
    @SerializedName("timer_data")
    private JsonObject timerData;

    public User getUser() {
        return user;
    }

    public UserDaily getUserDaily() {
        return userDaily;
    }

    public boolean isEnableTimer() {
        return enableTimer;
    }

    public JsonObject getTimerData() {
        return timerData;
    }

    /**
     * The player's ids, name and VIP fields, all held as strings. Gson also accepts JSON numbers
     * here, so "vip": 3 becomes "3".
     */
    public static class User {
        @SerializedName("user_id")
        private String userId;
        @SerializedName("account_id")
        private String accountId;
        @SerializedName("username")
        private String userName;
        @SerializedName("vip")
        private String vip;
        @SerializedName("vip_image")
        private String vipImage;

        public String getUserId() {
            return userId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getUserName() {
            return userName;
        }

        public String getVip() {
            return vip;
        }

        public String getVipImage() {
            return vipImage;
        }
    }

    /** Today's hello: its type (2 and up: the account should be upgraded), title and coins. */
    public static class UserDaily {
        @SerializedName("type_hello")
        private int typeHello;
        @SerializedName("title")
        private String title;
        /**
         * Missing numbers stay 0, so a reply without type_hello reads as type 0.
         */
        @SerializedName("coin")
        private int coin;

        public int getTypeHello() {
            return typeHello;
        }

        public String getTitle() {
            return title;
        }

        public int getCoin() {
            return coin;
        }
    }
}
