/*
 * One menu entry as Gson reads it from JSON: an id, a title, the command name with its params as
 * JSON text, and a priority.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

/** An item of the SDK's menu: a command with its params (JSON text), as the broadcasts carry them. */
public class MobMenuItem {
    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("command")
    private String command;
    @SerializedName("params")
    private String params;
    @SerializedName("priority")
    private int priority;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCommand() {
        return command;
    }

    public String getParams() {
        return params;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // A short form for logs with the id and command only, for example 3:mobOpenBrowser.
        return id + ":" + command;
    }
}
