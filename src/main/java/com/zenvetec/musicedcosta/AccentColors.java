package com.zenvetec.musicedcosta;

import android.content.Context;

/** The app's title, which the screens share as "Listening to <app>". */
public class AccentColors {

    /** The string id of the app's label, or 0 when the label is not a resource. */
    public static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the string id's text, or the label the package manager reports. */
    public static String getName(Context context, int id) {
        if (id > 0) return context.getString(id);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
