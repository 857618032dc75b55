/*
 * Callbacks the SDK makes into the game: a login's account ID and access token, a payment's order
 * details, and errors with a code and message.
 */
package com.caldaza;

/** What the game hears from the SDK. */
public interface CaldaZaListener {
    void onLoginSuccessful(String accountID, String accessToken);

    void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
                         String platformPrice, String gamePrice, String state, String game_role_id, String game_area_id,
                         String is_sandbox);

    void onError(int errorCode, String message);
}
