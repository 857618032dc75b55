/*
 * Holds, for the whole process, the player id that the offer wall and the popup ad send as
 * user_id.
 */
package com.caldaza.ads;

/** The player the ads are asked for. */
public class AdsManager {
    private static String userId;

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }
}
