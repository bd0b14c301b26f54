package com.zenrovik.ads.internal.model;

/**
 * Something that writes its current state to storage.
 */
public interface Savable {
    void updateSave();
}
