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
     * Opens one FX, music or sound category of the store (extras category_type = its id,
     * categoryTitle, pushOpen, is_show_add_icon).
     */
    public static void openCategoryDetail(Context context, Bundle extras) {
        context.startActivity(new Intent(context, MaterialCategoryActivity.class).putExtras(extras));
    }

    /** As {@link #openCategoryDetail(Context, Bundle)}, its result coming back on requestCode. */
    public static void openCategoryDetail(Context context, Bundle extras, int requestCode) {
        Intent intent = new Intent(context, MaterialCategoryActivity.class);
        intent.putExtras(extras);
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
