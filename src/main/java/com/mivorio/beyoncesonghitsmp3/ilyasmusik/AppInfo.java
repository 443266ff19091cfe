/*
 * Looks up the application label, as a string resource when the manifest names one and through the
 * package manager otherwise; getLabelId's result is meant to be handed back to getLabel.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.Context;

/**
 * The program's name as the manifest gives it.
 */
final class AppInfo
{
    /**
     * Only static methods are offered; no instance is ever made.
     */
    private AppInfo()
    {
    }

    /**
     * The string resource of the application label, or 0 when the label is plain text.
     */
    static int getLabelId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label for a resource from getLabelId; any other value (0, or -1 for not yet looked up)
     * gives the label the package manager holds.
     */
    static String getLabel(Context context, int labelId)
    {
        if (labelId > 0)
        {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
