package com.pridalor.nm.model;

import java.util.ArrayList;

/**
 * One group of the media grid: its category headers and its media.
 */
public class MediasItem {
    public ArrayList<MediaCategoryItem> mediaCategories;
    public ArrayList<MediaItem> mediasArray;

    public MediasItem() {
    }

    /**
     * Deep copy: both lists and their items are new, so pruning the copy leaves the source intact.
     * A null list stays null.
     */
    public MediasItem(MediasItem other) {
        if (other.mediaCategories != null) {
            mediaCategories = new ArrayList<>();
            for (MediaCategoryItem item : other.mediaCategories) {
                mediaCategories.add(item == null ? null : new MediaCategoryItem(item));
            }
        }
        if (other.mediasArray != null) {
            mediasArray = new ArrayList<>();
            for (MediaItem item : other.mediasArray) {
                mediasArray.add(item == null ? null : new MediaItem(item));
            }
        }
    }
}
