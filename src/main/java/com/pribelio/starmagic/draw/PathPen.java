package com.pribelio.starmagic.draw;

import android.graphics.Path;

import com.pribelio.starmagic.pen.PenHelper;

/**
 * A pen that traces a path, which its renderer draws.
 */
public interface PathPen {
    Path getPath();

    PenHelper getHelper();

    void setRenderer(ShapeRenderer renderer);
}
