package com.pribelio.starmagic.slideshow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.sticker.MaterialFxCategoryFragment;
import com.pribelio.starmagic.sticker.MaterialGiphyFragment;
import com.pribelio.starmagic.sticker.MaterialGiphySettingFragment;
import com.pribelio.starmagic.sticker.MaterialMusicCategoryFragment;
import com.pribelio.starmagic.sticker.MaterialMusicSettingFragment;
import com.pribelio.starmagic.sticker.MaterialFxSettingFragment;
import com.pribelio.starmagic.sticker.MaterialStickerFragment;
import com.pribelio.starmagic.sticker.MaterialStickerSettingFragment;
import com.pribelio.starmagic.sticker.MaterialTextStyleSettingFragment;
import com.pribelio.starmagic.sticker.MaterialThemeSettingFragment;
import com.pribelio.starmagic.sticker.MaterialThemeFragment;
import com.pribelio.starmagic.sticker.MaterialThemeStoreFragment;
import com.pribelio.starmagic.sticker.SoundCategoryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of the material store, chosen by the extra "categoryIndex": its store page and,
 * where the app keeps them, the user's downloaded materials of that kind ("my materials").
 * "category_type" 1 marks a pick for an editing screen (the pages then offer "add" and return the
 * material; from the audio picker, the sound effects with the music); "is_from_edit_page" marks an
 * opening from the editor.
 */
public class MaterialCategoryActivity extends BaseActivity {
    /**
     * These are the "categoryIndex" values and the indexes into TITLES. FONT has a title but no
     * case below, so it shows only the empty text.
     */
    public static final int THEME = 0, MUSIC = 1, FX = 2, TEXT_STYLE = 3, STICKER = 4, GIF = 5, SOUND = 6, FONT = 7;
    static final int[] TITLES = {R.string.material_category_theme, R.string.toolbox_music, R.string.editor_fx,
            R.string.config_text_toolbox_effect, R.string.material_category_sticker, R.string.config_text_toolbox_gip,
            R.string.material_category_audio, R.string.material_category_font};
    /** Whether the open category screen was opened from the editor (MaterialThemeAdapter returns the theme then). */
    public static boolean isFromEditor;

    private final List<Fragment> pages = new ArrayList<Fragment>();
    private final List<String> titles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_category);
        Intent intent = getIntent();
        // This is a static, so each opening overwrites it and the most recent category screen
        // decides it.
        isFromEditor = intent.getBooleanExtra("is_from_edit_page", false);
        // A missing index gives -1, which falls to the default case. No pages are added and the
        // empty text shows.
        int category = intent.getIntExtra("categoryIndex", -1);
        int categoryType = intent.getIntExtra("category_type", 0);
        boolean pushOpen = intent.getBooleanExtra("pushOpen", false);
        ((TextView) findViewById(R.id.tv_material_category_title)).setText(intent.getStringExtra("categoryTitle"));

        switch (category) {
            case THEME:
                addPages(new MaterialThemeStoreFragment(this, 0, false), new MaterialThemeSettingFragment(this, 1));
                break;
            case MUSIC:
                addPages(MaterialMusicCategoryFragment.newInstance(this, 0, pushOpen, categoryType),
                        MaterialMusicSettingFragment.newInstance(this, 1));
                break;
            case FX:
                addPages(MaterialFxCategoryFragment.newInstance(this, 0, pushOpen, categoryType),
                        new MaterialFxSettingFragment(this, 1));
                break;
            case TEXT_STYLE:
                addPages(new MaterialThemeFragment(this, 0, pushOpen, categoryType), new MaterialTextStyleSettingFragment(this, 1));
                break;
            case STICKER:
                addPages(new MaterialStickerFragment(this, 0, pushOpen, categoryType), new MaterialStickerSettingFragment(this, 1));
                break;
            case GIF:
                addPages(new MaterialGiphyFragment(this, categoryType, pushOpen, null), new MaterialGiphySettingFragment(this, 1));
                break;
            case SOUND:
                // Sound effects have no "my materials" tab. When picking for an editing screen,
                // the music store becomes the second tab instead.
                addPages(SoundCategoryFragment.newInstance(this, 0, pushOpen, categoryType), null);
                if (categoryType == 1) {
                    pages.add(MaterialMusicCategoryFragment.newInstance(this, 0, pushOpen, categoryType));
                    titles.add(getString(R.string.toolbox_music));
                }
                break;
            default:
                break;
        }
        // The empty text shows only when no category matched.
        findViewById(R.id.tv_material_category_empty).setVisibility(pages.isEmpty() ? View.VISIBLE : View.GONE);
        ViewPager pager = (ViewPager) findViewById(R.id.material_category_viewpager);
        // This pager keeps the fragment instances in pages. Those instances are built once, in
        // onCreate, and getItem returns them unchanged. titles must stay the same length as pages,
        // because getPageTitle indexes it by page position.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        // The store's category pages load only when their view is made while they are shown: a
        // page shown by a swipe has its view made again.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Detaching and attaching in one transaction rebuilds the page's view but keeps
                // the fragment. This happens on every selection, including a return to a page
                // already loaded.
                getSupportFragmentManager().beginTransaction().detach(pages.get(position)).attach(pages.get(position)).commit();
            }
        });
    }

    /**
     * A title is added with each page, so the two lists keep the same positions. A null "mine"
     * gives a store-only category.
     */
    private void addPages(Fragment store, Fragment mine) {
        pages.add(store);
        titles.add(getString(R.string.material_tab_store));
        if (mine != null) {
            pages.add(mine);
            titles.add(getString(R.string.material_tab_mine));
        }
    }

    /**
     * A material picked on a category opened from here (request 0) goes back to this screen's
     * caller; an FX on result 10, as ConfigFxActivity reads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result except cancel counts as a pick, and this screen closes with it. Other request
        // codes are left to the base class.
        if (requestCode == 0 && resultCode != RESULT_CANCELED) {
            setResult(getIntent().getIntExtra("categoryIndex", -1) == FX ? 10 : resultCode, data);
            finish();
        }
    }
}
