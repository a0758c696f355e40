package com.valvodex.generic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.IOException;
import java.util.Locale;

/**
 * Names and paths of the app.
 */
public final class GenAppUtils {

    private GenAppUtils() {
    }

    /** The family's fixed name; the family's preferences file is named after it. */
    public static String getFamilyName() {
        return "Sudoku";
    }

    public static String getLocalizedFamilyName() {
        return GenericApplication.getAppResources().getString(R.string.GenFamilyName);
    }

    public static String getAppVersionName() {
        Context context = GenericApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The asset path under the locale's language folder, e.g. "fr/help/html/rules.html", when that asset exists; else the path. */
    public static String getLocalizedAssetPath(String path) {
        String localizedPath = Locale.getDefault().getLanguage() + "/" + path;
        try {
            GenericApplication.getAppContext().getAssets().open(localizedPath).close();
            return localizedPath;
        } catch (IOException e) {
            return path;
        }
    }

    /** The variant's string resource "GenVariant_<variant>", or the variant itself. */
    public static String getLocalizedVariantName(String variant) {
        Resources resources = GenericApplication.getAppResources();
        int id = resources.getIdentifier("GenVariant_" + variant, "string",
                GenericApplication.getAppContext().getPackageName());
        return id == 0 ? variant : resources.getString(id);
    }
}
