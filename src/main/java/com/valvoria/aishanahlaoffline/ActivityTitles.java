/*
 * Turns a screen's position in the activity_000_classes array into its title, finding the title
 * string by a name built at run time instead of by a fixed resource id.
 */
package com.valvoria.aishanahlaoffline;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The "&lt;class&gt;_activity_title" string of entry index of activity_000_classes, or "" when
     * there is no such entry or string.
     */
    static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // getIdentifier answers 0 when no string has that built name, and that case falls through
        // to "".
        int id = resources.getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
