/*
 * ActiveAndroid model base holding a download's progress, total length, success flag and stored
 * path as columns of the concrete subclass's table, plus a size check of the finished file.
 */
package com.zenrovik.ads.internal.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import java.io.File;

/**
 * The download state of a stored row. These columns belong to the subclass's table.
 */
public abstract class BaseDownloadItem extends Model implements DownloadItem {
    @Column(name = "progress")
    private long progress;

    @Column(name = "content_length")
    private long content_length;

    @Column(name = "success")
    private boolean success;

    @Column(name = "storage_path")
    private String storage_path;

    @Override
    public long getProgress() {
        return progress;
    }

    @Override
    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public long getContentLength() {
        return content_length;
    }

    @Override
    public void setContentLength(long contentLength) {
        this.content_length = contentLength;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getStoragePath() {
        return storage_path;
    }

    @Override
    public void setStoragePath(String storagePath) {
        this.storage_path = storagePath;
    }

    /**
     * Only a download whose response gave a length can be checked.
     */
    @Override
    public boolean isVerify() {
        // A content length of 0, the default for a new row, means the file cannot be checked.
        return getContentLength() > 0;
    }

    @Override
    public boolean verify(File target) {
        // Exact byte match: a length of 3000 accepts a 3000-byte file and rejects files of 2999 or
        // 3001 bytes.
        return target.length() == getContentLength();
    }
}
