/*
 * Holds the game config that Gson fills from the server's JSON, matching JSON keys to the
 * SerializedName values.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The game's config from the game server. */
public class Game {
    @SerializedName("name")
    private String name;
    @SerializedName("validation_mode")
    private boolean validationMode;
    @SerializedName("dashboard_enabled")
    private boolean dashboardEnabled;
    @SerializedName("show_ads")
    private boolean showAds;
    /**
     * Gson builds Game through its no-argument constructor, so a reply without "menu" keeps this
     * empty list, while an explicit null replaces it. Flags missing from the reply stay false.
     */
    @SerializedName("menu")
    private List<MobMenuItem> menu = new ArrayList<MobMenuItem>();

    public String getName() {
        return name;
    }

    public boolean isValidationMode() {
        return validationMode;
    }

    public boolean isDashboardEnabled() {
        return dashboardEnabled;
    }

    public boolean isShowAds() {
        return showAds;
    }

    public List<MobMenuItem> getMenu() {
        return menu;
    }
}
