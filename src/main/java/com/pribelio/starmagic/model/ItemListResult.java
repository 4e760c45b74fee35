/*
 * Holds a list of entries whose only content is a title, read through getters alone.
 */
package com.pribelio.starmagic.model;

import java.util.List;

public class ItemListResult {

    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
