package com.pribelio.starmagic.filter;

import com.pribelio.starmagic.R;

/**
 * The built-in sound effects of the effects screen, as a table by material id in the manner of
 * FxManager's filter and theme tables. Index 1 is the icon drawable (0 for ids that are not built
 * in), 2 the name string, 5 is 1 while the material must still be downloaded, 6 its folder, which
 * holds sound.json once present. Id 0 is "none". Unknown ids or indexes give "0".
 */
public class MaterialResource {

    /** The id of the index-th built-in effect, from 1; any other index gives 0. */
    public static int getFxId(int index) {
        // Only indexes 1 and 2 have built-in effects, each with the id of the same number:
        // getFxId(2) gives 2.
        return index == 1 || index == 2 ? index : 0;
    }

    public static String getPath(int id, int index) {
        return getValue(id, index).toString();
    }

    public static Integer getResource(int id, int index) {
        // Only for indexes with numeric values (1, 2 and 5); a folder path from index 6 throws
        // NumberFormatException.
        return Integer.valueOf(getValue(id, index).toString());
    }

    private static Object getValue(int id, int index) {
        // Kept for any index other than 1, 2, 5 and 6.
        Object obj = "0";
        switch (index) {
            case 1:
                obj = id == 0 ? R.drawable.fx_none : id == 1 ? R.drawable.fx_sound_builtin_1
                        : id == 2 ? R.drawable.fx_sound_builtin_2 : 0;
                break;
            case 2:
                obj = id == 0 ? R.string.editor_fx_type_none : id == 1 ? R.string.editor_fx_sound_1
                        : id == 2 ? R.string.editor_fx_sound_2 : 0;
                break;
            case 5:
                obj = id == 1 || id == 2 ? 1 : 0;
                break;
            case 6:
                // No separator goes between the id and "material/": id 1 gives getFxDir() +
                // "1material/". Unknown ids give "0", like the other lookups.
                obj = id == 0 ? "" : id == 1 || id == 2 ? StoragePaths.getFxDir() + id + "material/" : "0";
                break;
        }
        return obj;
    }
}
