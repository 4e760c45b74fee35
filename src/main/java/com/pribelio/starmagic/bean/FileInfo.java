/*
 * Plain public-field record: source, target, label, count, extension, level.
 */
package com.pribelio.starmagic.bean;

public class FileInfo {
    public String source;
    public String target;
    public String label;
    public int count;
    public String extension;
    public int level;
}
