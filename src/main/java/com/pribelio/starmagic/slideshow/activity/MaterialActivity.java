package com.pribelio.starmagic.slideshow.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.MaterialStoreAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The material store: its categories; a tapped one opens in MaterialCategoryActivity with its
 * store page and the user's downloaded materials of that kind.
 */
public class MaterialActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /** The categoryIndex of each row, as MaterialCategoryActivity takes it. */
    private static final int[] CATEGORIES = {MaterialCategoryActivity.THEME, MaterialCategoryActivity.MUSIC,
            MaterialCategoryActivity.FX, MaterialCategoryActivity.TEXT_STYLE, MaterialCategoryActivity.STICKER,
            MaterialCategoryActivity.GIF, MaterialCategoryActivity.SOUND};
    /**
     * The row titles, in CATEGORIES order. The tapped row's title is sent on as "categoryTitle".
     */
    private ArrayList<String> names;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        names = new ArrayList<String>();
        // One icon per row, in the same order as CATEGORIES. Reordering one list without the other
        // mismatches icons and titles.
        ArrayList<Integer> icons = new ArrayList<Integer>(Arrays.asList(R.drawable.ic_theme_none,
                R.drawable.ic_proeditor_multimusic, R.drawable.ic_proeditor_fliter, R.drawable.ic_proeditor_subtitle,
                R.drawable.ic_proeditor_sticker, R.drawable.ic_proeditor_gif, R.drawable.ic_proeditor_sound));
        for (int category : CATEGORIES) {
            // TITLES is indexed by the category value, so each constant must stay a valid index
            // into it.
            names.add(getString(MaterialCategoryActivity.TITLES[category]));
        }
        ListView list = (ListView) findViewById(R.id.lv_material_store);
        list.setAdapter(new MaterialStoreAdapter(this, null, names, icons));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle extras = new Bundle();
        // Rows were built from CATEGORIES in order, so the list position indexes it directly.
        extras.putInt("categoryIndex", CATEGORIES[position]);
        extras.putString("categoryTitle", names.get(position));
        ActivityLauncher.openMaterialCategory(this, extras, 0);
    }
}
