package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class Utility {

    /** Text longer than length is cut to length characters and "..." is added. */
    public static String truncate(String text, int length) {
        return text.length() > length ? text.substring(0, length) + "..." : text;
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
