package com.pribelio.starmagic.model;

/**
 * A downloadable resource entry with its size in pixels.
 */
public class ResourceItem {

    private int itemId;
    private String name;
    private String thumbnail;
    private int width;
    private int height;

    /**
     * Fields stay at their defaults (0 or null) until the setters or a loader fill them.
     */
    public ResourceItem() {
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The server's version of this entry, kept in {@code width}. */
    public int getVersion() {
        return width;
    }

    /** The version last seen on this device, kept in {@code height}; 0 when none was kept. */
    public int getSavedVersion() {
        return height;
    }

    public void setSavedVersion(int savedVersion) {
        this.height = savedVersion;
    }
}
