package com.pribelio.starmagic.slideshow.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the screens that are reached from several places.
 */
public class ActivityLauncher {

    /** Opens a screen that takes no extras. */
    public static void launch(Context context, Class<?> screen) {
        context.startActivity(new Intent(context, screen));
    }

    /**
     * Opens the material store on one category (extras categoryIndex, categoryTitle, category_type,
     * is_from_edit_page); what the category screen returns comes back on requestCode.
     */
    public static void openMaterialCategory(Context context, Bundle extras, int requestCode) {
        Intent intent = new Intent(context, MaterialCategoryActivity.class);
        intent.putExtras(extras);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the materials of one FX category of the store (extras category_type = its id,
     * categoryTitle, pushOpen, is_show_add_icon).
     */
    public static void openCategoryDetail(Context context, Bundle extras) {
        openMaterialList(context, extras, MaterialListActivity.FX, -1);
    }

    /** As {@link #openCategoryDetail(Context, Bundle)}, its result coming back on requestCode. */
    public static void openCategoryDetail(Context context, Bundle extras, int requestCode) {
        openMaterialList(context, extras, MaterialListActivity.FX, requestCode);
    }

    /** Opens the materials of one music category (extras as for openCategoryDetail). */
    public static void openMusicList(Context context, Bundle extras) {
        openMaterialList(context, extras, MaterialListActivity.MUSIC, -1);
    }

    public static void openMusicListForResult(Context context, Bundle extras, int requestCode) {
        openMaterialList(context, extras, MaterialListActivity.MUSIC, requestCode);
    }

    /** Opens the materials of one sound effect category (extras as for openCategoryDetail). */
    public static void launchMusicList(Context context, Bundle extras) {
        openMaterialList(context, extras, MaterialListActivity.SOUND, -1);
    }

    public static void launchMusicList(Context context, Bundle extras, int requestCode) {
        openMaterialList(context, extras, MaterialListActivity.SOUND, requestCode);
    }

    private static void openMaterialList(Context context, Bundle extras, int materialType, int requestCode) {
        Intent intent = new Intent(context, MaterialListActivity.class).putExtras(extras).putExtra("material_type", materialType);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /** Opens the audio picker; the audio picked there comes back on requestCode. */
    public static void openAudioPicker(Activity activity, Bundle extras, int requestCode) {
        Intent intent = new Intent(activity, AudioPickerActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
