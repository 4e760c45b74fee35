package com.pribelio.starmagic.model;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable group of overlay resources; items may be null.
 */
public class OverlayGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ResourceItem> items;

    public OverlayGroup() {
    }

    public List<ResourceItem> getItems() {
        return items;
    }
}
