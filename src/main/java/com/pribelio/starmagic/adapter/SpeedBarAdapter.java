/*
 * Supplies a GBSlideBar with a state drawable, a label and a size for each slot. The number of
 * slots equals the number of drawable ids passed to the constructor. labels holds four defaults,
 * so more than four slots need setLabels before getLabel reaches them. sizes stays null until
 * setSizes is called, so getSize depends on that call coming first.
 */
package com.pribelio.starmagic.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.pribelio.starmagic.view.GBSlideBar;

public class SpeedBarAdapter implements GBSlideBar.SlideBarAdapter {

    protected String[] labels = new String[] { "1/4x", "1/2x", "2x", "4x"};

    protected StateListDrawable[] drawables;

    protected int[] sizes;

    public SpeedBarAdapter(Resources res, int[] drawableId) {
        int nSize = drawableId.length;
        drawables = new StateListDrawable[nSize];
        for (int i=0; i< nSize; ++i) {
            Drawable d = res.getDrawable(drawableId[i]);
            if (d instanceof StateListDrawable) {
                drawables[i] = (StateListDrawable)d;
            } else {
                drawables[i] = new StateListDrawable();
                // Non-state drawables are wrapped with an empty state set, which matches every
                // state, so the same image shows whether the slot is pressed or not.
                drawables[i].addState(new int[0], d);
            }
        }
    }

    @Override
    public int getCount() {
    	return drawables.length;
    }

    @Override
    public String getLabel(int position) {
        return labels[position];
    }

    @Override
    public StateListDrawable getDrawable(int position) {
        return drawables[position];
    }

    @Override
    public int getSize(int position) {
        return sizes[position];
    }

    public void setSizes(int[] sizes) {
        this.sizes = sizes;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }
}
