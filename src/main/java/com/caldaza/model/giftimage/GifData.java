/*
 * Gson target for the float button's animation: a list of frame picture URLs and one duration
 * shared by all frames, which GifHelper fetches and plays.
 */
package com.caldaza.model.giftimage;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Frames to play on the float button: their picture URLs and how long each shows. */
public class GifData {
    @SerializedName("frames")
    private List<String> frames = new ArrayList<String>();
    @SerializedName("duration")
    private int duration = 100;

    /**
     * Malformed JSON makes Gson throw JsonSyntaxException, which this method does not catch.
     */
    public static GifData parse(String json) {
        return new Gson().fromJson(json, GifData.class);
    }

    public List<String> getFrames() {
        return frames;
    }

    public int getDuration() {
        return duration;
    }
}
