/*
 * Describes a downloadable, persistable item. A unique key and a URL identify it, while progress,
 * content length, success flag and storage path record the download's state, and verify checks a
 * file.
 */
package com.zenrovik.ads.internal.model;

import java.io.File;

/**
 * 下载实体类
 */
public interface DownloadItem extends Savable {
    String myUnique();

    String myUrl();

    long getProgress();

    void setProgress(long progress);

    long getContentLength();

    void setContentLength(long contentLength);

    boolean isSuccess();

    void setSuccess(boolean success);

    String getStoragePath();

    void setStoragePath(String storagePath);

    boolean isVerify();

    boolean verify(File target);
}
