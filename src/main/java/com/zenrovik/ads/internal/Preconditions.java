package com.zenrovik.ads.internal;

import com.zenrovik.ads.internal.model.DownloadItem;

import java.util.List;

import okhttp3.HttpUrl;

public class Preconditions {

    private Preconditions() {
    }

    /**
     * The download service takes the URL's directory as its base URL and the last path segment
     * as the file to fetch, so both an http(s) URL and a file name are needed. For example
     * "https://host/v/clip.mp4" passes, "https://host/v/" and "ftp://host/clip.mp4" do not.
     */
    public static boolean isDownloadServiceSource(DownloadItem item) {
        HttpUrl url = HttpUrl.parse(item.myUrl());
        if (url == null) {
            return false;
        }
        List<String> segments = url.pathSegments();
        return !segments.get(segments.size() - 1).isEmpty();
    }
}
