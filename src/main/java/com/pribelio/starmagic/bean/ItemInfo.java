/*
 * Plain public-field record of an item's key, category, cover, path, title, duration.
 */
package com.pribelio.starmagic.bean;

public class ItemInfo {
    public String itemKey;
    public String category;
    public String coverUrl;
    public String localPath;
    public String title;
    public int duration;
}
