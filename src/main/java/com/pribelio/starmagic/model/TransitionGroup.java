package com.pribelio.starmagic.model;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable group of transition resources; items may be null.
 */
public class TransitionGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ResourceItem> items;

    public TransitionGroup() {
    }

    public List<ResourceItem> getItems() {
        return items;
    }
}
