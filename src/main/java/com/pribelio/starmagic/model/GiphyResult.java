/*
 * Wraps a list of GiphyItem entries; toString prints the list, or "null" when data is unset.
 */
package com.pribelio.starmagic.model;

import java.util.ArrayList;

public class GiphyResult {

    public ArrayList<GiphyItem> data;

    public ArrayList<GiphyItem> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "GiphyResult{data=" + data + "}";
    }
}
