/*
 * Reads colours and resource ids from a context's theme, and wraps a context in another theme.
 */
package com.valvoria.aishanahlaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives attr, or fallback when it gives none. A colour state list yields
     * its default colour.
     */
    private static int getColorAttr(Context context, int attr, int fallback) {
        // Resolves against the context's current theme; the TypedArray is recycled in finally so
        // it is returned even if getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    static int getColorAttr(Context context, int attr) {
        // A theme without the attribute yields 0, fully transparent black.
        return getColorAttr(context, attr, 0);
    }

    /**
     * The resource id the theme gives attr, or 0.
     */
    static int getResourceIdAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so resourceId is that of the final resource; an
        // attribute the theme does not resolve gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getTextColor(Context context) {
        // Falls back to opaque white when the theme has no primary text colour.
        return getColorAttr(context, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /**
     * The theme's secondary text colour, or primaryColor when the theme has none.
     */
    static int getSecondaryTextColor(Context context, int primaryColor) {
        return getColorAttr(context, android.R.attr.textColorSecondary, primaryColor);
    }
}
