package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: attach puts a plain grey placeholder view where the ad would be,
 * and nothing here makes a network call.
 */
public final class AdHelper
{
    private static final int PLACEHOLDER_HEIGHT_DP = 50;
    private static final int PLACEHOLDER_COLOR = 0xffdddddd;

    private AdHelper()
    {
    }

    /**
     * Replaces the layout's content with the placeholder, so attaching again leaves one.
     */
    public static void attach(Activity activity, LinearLayout layout)
    {
        layout.removeAllViews();
        View placeholder = new View(activity);
        placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
        int height = Math.round(PLACEHOLDER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
        layout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    }

    /**
     * The ad service would fetch a new ad here; the placeholder stays as it is.
     */
    public static void refresh()
    {
    }
}
