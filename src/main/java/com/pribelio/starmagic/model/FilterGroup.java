/*
 * Serializable wrapper around a list of ResourceItem filter entries, exposed by one getter; no
 * constructor or setter assigns it.
 */
package com.pribelio.starmagic.model;

import java.io.Serializable;
import java.util.List;

public class FilterGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ResourceItem> items;

    public FilterGroup() {
    }

    public List<ResourceItem> getItems() {
        return items;
    }
}
