package com.valvodex.generic;

/**
 * Colour helpers.
 */
public final class GenGraphicUtils {

    private GenGraphicUtils() {
    }

    /** The colour resource with its alpha set to opacity (0 to 1). */
    public static int opacityColorRes(int colorRes, float opacity) {
        int color = GenericApplication.getAppResources().getColor(colorRes, null);
        return (color & 0x00ffffff) | (Math.round(opacity * 255) << 24);
    }
}
