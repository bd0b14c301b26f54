/*
 * Stores one ad media record as a row in the "media" table, filled from server JSON and extended
 * with local play statistics. deserialize sets only the server fields, so play_count,
 * today_play_count and last_view_time stay local. wrapMedia copies fresh server fields onto a
 * stored row, and increasePlayCount updates the counters and persists the row through updateSave.
 * The daily count is tied to last_view_time and covers only views since the start of the day given
 * by Utils.getTodayZeroTimestamp.
 */
package com.zenrovik.ads.internal.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.zenrovik.ads.internal.Utils;

import java.lang.reflect.Type;

import org.json.JSONObject;

@Table(name = "media")
public class Media extends BaseDownloadItem implements Savable, JsonDeserializable {
    @Column(name = "media_id")
    private long media_id;

    @Column(name = "url")
    private String url;

    @Column(name = "icon")
    private String icon;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    @Column(name = "button_text")
    private String button_text;

    @Column(name = "end_card")
    private String end_card;

    @Column(name = "play_count")
    private int play_count;

    @Column(name = "today_play_count")
    private int today_play_count;

    @Column(name = "last_view_time")
    private long last_view_time;

    public long getMedia_id() {
        return media_id;
    }

    public void setMedia_id(long media_id) {
        this.media_id = media_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getButton_text() {
        return button_text;
    }

    public void setButton_text(String button_text) {
        this.button_text = button_text;
    }

    public String getEnd_card() {
        return end_card;
    }

    public void setEnd_card(String end_card) {
        this.end_card = end_card;
    }

    public int getPlay_count() {
        return play_count;
    }

    public void setPlay_count(int play_count) {
        this.play_count = play_count;
    }

    public long getLast_view_time() {
        return last_view_time;
    }

    public void setLast_view_time(long last_view_time) {
        this.last_view_time = last_view_time;
    }

    /**
     * Reads as 0 once last_view_time is before today's start, although the stored column keeps the
     * old value until the next increase. Example: 5 views yesterday and none today returns 0.
     */
    public int getToday_play_count() {
        long todayStart = Utils.getTodayZeroTimestamp();
        if (getLast_view_time() < todayStart) {
            return 0;
        }
        return today_play_count;
    }

    public void setToday_play_count(int today_play_count) {
        this.today_play_count = today_play_count;
    }

    /**
     * Adds one to the lifetime count, then restarts the daily count at 1 if the last view was
     * before today or adds one otherwise, stamps the current time and saves. The time must be
     * stamped after the daily check, or the check would always see today. Example: last view
     * yesterday with a daily count of 3 gives 1.
     */
    public void increasePlayCount() {
        setPlay_count(getPlay_count() + 1);

        final long todayStart = Utils.getTodayZeroTimestamp();
        if (getLast_view_time() < todayStart) {
            setToday_play_count(1);
        } else {
            setToday_play_count(getToday_play_count() + 1);
        }

        setLast_view_time(Utils.getTimestamp());

        updateSave();
    }

    /**
     * Copies the six display fields only when serverMedia has the same media_id; otherwise this is
     * left unchanged. Play counters, view time and the row id are never touched, and this instance
     * is returned.
     */
    public Media wrapMedia(Media serverMedia) {
        if (serverMedia != null && serverMedia.getMedia_id() == getMedia_id()) {
            setUrl(serverMedia.getUrl());
            setIcon(serverMedia.getIcon());
            setTitle(serverMedia.getTitle());
            setDescription(serverMedia.getDescription());
            setButton_text(serverMedia.getButton_text());
            setEnd_card(serverMedia.getEnd_card());
        }
        return this;
    }

    @Override
    public void updateSave() {
        save();
    }

    @Override
    public String myUnique() {
        // The media_id as a decimal string is the download key, e.g. 42 gives "42".
        return String.valueOf(getMedia_id());
    }

    @Override
    public String myUrl() {
        return getUrl();
    }

    @Override
    public void deserialize(String json, Type type) throws Exception {
        // Missing keys give 0 for media_id and an empty string for each text field.
        JSONObject jsonObject = new JSONObject(json);
        media_id = jsonObject.optLong("media_id");
        url = jsonObject.optString("url");
        icon = jsonObject.optString("icon");
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");
        button_text = jsonObject.optString("button_text");
        end_card = jsonObject.optString("end_card");
    }
}
