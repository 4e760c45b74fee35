/*
 * A titled, serializable group of MusicMaterial entries, both exposed only through getters; the
 * default constructor leaves the title and the list null.
 */
package com.pribelio.starmagic.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MusicCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private ArrayList<MusicMaterial> musics;

    public MusicCategory() {
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<MusicMaterial> getMusics() {
        return musics;
    }

    @Override
    public String toString() {
        return null;
    }
}
