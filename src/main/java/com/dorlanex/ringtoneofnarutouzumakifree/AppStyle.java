package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.Context;

/**
 * The app's look: its theme colour and its name.
 */
public final class AppStyle {
    private AppStyle() {
    }

    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The name is the same whatever the theme colour.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
