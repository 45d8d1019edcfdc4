package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource id the attribute points at, or 0 when the theme has none.
     */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * The theme's secondary text colour, or the given primary colour when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        return getColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
