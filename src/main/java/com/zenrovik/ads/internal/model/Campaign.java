/*
 * Holds one ad campaign parsed from server JSON, together with its nested Media record.
 * deserialize fills the plain fields and hands the "media" object to Media.deserialize. checkMedia
 * can then swap that parsed media for the matching row already stored in the media table.
 */
package com.zenrovik.ads.internal.model;

import com.activeandroid.query.Select;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class Campaign implements JsonDeserializable {
    private String ecpm;
    private String bundle_id;
    private long campaign_id;
    private long sub_task_id;
    private Media media;

    public void setEcpm(String ecpm) {
        this.ecpm = ecpm;
    }

    public String getEcpm() {
        return ecpm;
    }

    public void setBundle_id(String bundle_id) {
        this.bundle_id = bundle_id;
    }

    public String getBundle_id() {
        return bundle_id;
    }

    public long getCampaign_id() {
        return campaign_id;
    }

    public void setCampaign_id(long campaign_id) {
        this.campaign_id = campaign_id;
    }

    public long getSub_task_id() {
        return sub_task_id;
    }

    public void setSub_task_id(long sub_task_id) {
        this.sub_task_id = sub_task_id;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Acts only while the media has a null id and a row with the same media_id exists in the media
     * table. The stored row keeps its play counts and last view time, gets the parsed display
     * fields copied onto it, replaces media, and true is returned. Otherwise media is unchanged
     * and the result is false.
     */
    public boolean checkMedia() {
        Media originMedia = getMedia();
        if (originMedia != null && originMedia.getId() == null) {
            Media savedMedia = new Select().from(Media.class).where("media_id = ?", originMedia.getMedia_id()).executeSingle();
            if (savedMedia != null) {
                setMedia(savedMedia.wrapMedia(originMedia));
                return true;
            }
        }
        return false;
    }

    @Override
    public void deserialize(String json, Type type) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        // Missing keys give an empty string for text fields and 0 for the ids.
        ecpm = jsonObject.optString("ecpm");
        bundle_id = jsonObject.optString("bundle_id");
        campaign_id = jsonObject.optLong("campaign_id");
        sub_task_id = jsonObject.optLong("sub_task_id");
        // An existing media object is reused, so only the keys Media.deserialize reads are
        // overwritten. A missing "media" key yields an empty string, which JSONObject rejects with
        // an exception that propagates out.
        if (media == null) {
            media = new Media();
        }
        media.deserialize(jsonObject.optString("media"), Media.class);
    }
}
