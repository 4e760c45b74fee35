/*
 * Sets the app language by mapping an int code to a Locale on the context's resources. The code is
 * kept in the private preferences file language_choice under the key id. applySavedLanguage reads
 * that code back and runs setLocale again, which saves it once more, so a choice made once is
 * reapplied wherever this is called.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 多语言设置工具类
 */
public class LanguageUtil {

    /**
     * 设置语言。int给定的语言正确，设置给定语言，传入语言错误设置系统语言；语言设置成功则更新SP中的语言配置，
     * 用于后续统一设置语言。
     */
    public static void setLocale(Context context, int language) {
        if (context == null)
			return;

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // Codes are 0 for the system default, 1 for English, 2 for Simplified Chinese and 3 for
        // Arabic. Any other value also gives the system default; for example, 7 shows the default
        // locale.
        switch (language) {
            case 0:
                config.locale = Locale.getDefault();
                break;
            case 1:
                config.locale = Locale.ENGLISH;
                break;
            case 2:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 3:
                config.locale = new Locale("ar");
                break;
            default:
                config.locale = Locale.getDefault();
                break;
        }
        resources.updateConfiguration(config, dm);

        // The raw code is saved, not the locale that was used. So an unknown code such as 7 is
        // stored, and on later runs it again falls back to the default.
        saveLanguage(context, language);
    }

    /**
     * 按SP中保存的语言设置语言
     * @param context 上下文对象
     */
    public static void applySavedLanguage(Context context) {
    	 if(context == null)
 			return;
    	setLocale(context, getSavedLanguage(context));
    }
    
    /**
     * 获取选择语言时更新到SP中的语言信息
     */
    public static int getSavedLanguage(Context context) {
    	int language = 0;

        if (context != null) {
        	SharedPreferences sp = context.getSharedPreferences("language_choice", Context.MODE_PRIVATE);
        	// With nothing saved yet, the result is 0, which is the system default.
        	language = sp.getInt("id", language);
		}

        return language;
    }

    /**
     * 将选择的语言信息更新到SP中
     */
    public static void saveLanguage(Context context, int language) {
        if (context != null) {
            context.getSharedPreferences("language_choice", Context.MODE_PRIVATE)
                    .edit().putInt("id", language).commit();
        }
    }


    /**
     * Stores a boolean under flag in the same preferences file; no method here reads it.
     */
    public static void saveFlag(Context context, boolean flag) {
        if (context != null) {
            context.getSharedPreferences("language_choice", Context.MODE_PRIVATE)
                    .edit().putBoolean("flag", flag).commit();
        }
    }

}
