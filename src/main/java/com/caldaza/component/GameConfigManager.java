/*
 * Singleton that holds the app key, game config, menu, player info, access token and other flags
 * that the SDK's tasks and screens read. Most fields live only in memory. The access token is
 * mirrored to Preference and read back lazily on the first get. Setting a game config also
 * rebuilds the MobMenu and saves its show-ads flag. Only token access is synchronized.
 */
package com.caldaza.component;

import android.content.Context;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.Game;
import com.caldaza.model.MobMenu;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Preference;

/**
 * What the SDK knows of the game and the player. The access token is kept in the settings, so a
 * player stays logged in across restarts; the game config's show-ads flag goes there too.
 */
public class GameConfigManager {
    private static final String KEY_ACCESS_TOKEN = "shared_pref_access_token";
    private static GameConfigManager instance;

    private String appKey;
    private Game gameConfig;
    /**
     * Starts from a null menu so getMobMenu never returns null, even before any config arrives.
     */
    private MobMenu mobMenu = new MobMenu(null);
    private UserInfo userInfo;
    private String accessToken;
    private String appsflyerDevKey;
    private boolean appsflyerStarted;
    private boolean hasUnreadNotifications;

    public static synchronized GameConfigManager getInstance() {
        if (instance == null) {
            instance = new GameConfigManager();
        }
        return instance;
    }

    private static Context context() {
        return CaldaZaSDK.getApplicationContext();
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Game getGameConfig() {
        return gameConfig;
    }

    public void setGameConfig(Game gameConfig) {
        this.gameConfig = gameConfig;
        // The menu is rebuilt on every set, and from null when the config is cleared.
        mobMenu = new MobMenu(gameConfig == null ? null : gameConfig.getMenu());
        // Clearing the config leaves the last saved show-ads flag in the settings.
        if (gameConfig != null) {
            Preference.save(context(), "shared_pref_show_ads", gameConfig.isShowAds());
        }
    }

    public MobMenu getMobMenu() {
        return mobMenu;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public synchronized String getAccessToken() {
        // Only a null token triggers a read, so after a logout each call reads the settings again
        // and finds nothing.
        if (accessToken == null) {
            try {
                accessToken = Preference.getString(context(), KEY_ACCESS_TOKEN, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return accessToken;
    }

    /** null logs the player out. */
    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        if (accessToken == null) {
            Preference.remove(context(), KEY_ACCESS_TOKEN);
        } else {
            Preference.save(context(), KEY_ACCESS_TOKEN, accessToken);
        }
    }

    public String getAppsflyerDevKey() {
        return appsflyerDevKey;
    }

    public void setAppsflyerDevKey(String appsflyerDevKey) {
        this.appsflyerDevKey = appsflyerDevKey;
    }

    public boolean isAppsflyerStarted() {
        return appsflyerStarted;
    }

    public void setAppsflyerStarted(boolean appsflyerStarted) {
        this.appsflyerStarted = appsflyerStarted;
    }

    public boolean isHasUnreadNotifications() {
        return hasUnreadNotifications;
    }

    public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
        this.hasUnreadNotifications = hasUnreadNotifications;
    }
}
