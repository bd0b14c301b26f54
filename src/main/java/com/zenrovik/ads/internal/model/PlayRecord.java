/*
 * Persists one play event in the "PlayRecord" table as a media_id and a millisecond timestamp. The
 * constructor stamps the current time, so a new record needs only its media_id set before saving.
 */
package com.zenrovik.ads.internal.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "PlayRecord")
public class PlayRecord extends Model {

    @Column(name = "media_id")
    private long media_id;

    @Column(name = "timestamp")
    private long timestamp;

    public PlayRecord() {
        setTimestamp(System.currentTimeMillis());
    }

    public void setMedia_id(long media_id) {
        this.media_id = media_id;
    }

    public long getMedia_id() {
        return media_id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
