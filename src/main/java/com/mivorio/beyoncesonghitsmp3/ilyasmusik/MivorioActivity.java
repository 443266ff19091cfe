/*
 * Ties each screen's abstract answers into the activity lifecycle: the layout, toolbar and Up flag
 * are settled in onCreate, the colour swatch and the single delayed ad call in onPostCreate, and a
 * pending ad call is dropped in onDestroy. Up presses go through one ParentHelper shared by all
 * screens, which looks the listed parent names up in the manifest and starts the first one found.
 * Subclasses only supply the layout, the flags and the parent names.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate sets the screen's layout through setContentView() and makes
 * the layout's Toolbar the action bar. Once the screen's own onCreate has run, the toolbar colours
 * go to onToolbarSwatchReady, and a moment later onDelayedAdLoad runs, once per instance. The Up
 * button shows only when a parent screen named by getParentClassNamesArray() exists.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the main thread.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable adLoader = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };
    private boolean adLoadPosted;

    /**
     * Static and shared by every screen; it keeps no fields, so all screens can use the same
     * instance.
     */
    private static final ParentHelper parentHelper = new ParentHelper();

    /**
     * Whether the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether a parent screen can be reached, which shows the Up button.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether the layout's Toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout, which holds a Toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    /**
     * The class names of the screens that Up leads to, first reachable one wins.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the screen shows the details of one entry of another screen.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById below, which would otherwise find no toolbar.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                // The toolbar takes the activity's title, which setToolbarTitle may change later.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme gives no action bar and no toolbar was set; the Up flag is then not
        // applied.
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The swatch is the toolbar's background colour and its theme's text colour; -1 stands for
        // a colour that is not there.
        int backgroundColor = -1;
        int textColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            // Only a plain colour background can be read; a gradient, an image or no background
            // leaves backgroundColor at -1.
            if (toolbar.getBackground() instanceof ColorDrawable)
            {
                backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
            }
            // Uses the toolbar's context rather than the activity, so a theme applied to the
            // toolbar is the one consulted.
            textColor = ThemeUtils.getTextColor(toolbar.getContext());
        }
        // Called even without a toolbar, with both colours then -1.
        onToolbarSwatchReady(backgroundColor, textColor);

        if (!adLoadPosted)
        {
            adLoadPosted = true;
            // After one second the ad call runs, unless onDestroy has removed it first.
            adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Drops a still pending ad call, so a screen closed within its first second never gets
        // onDelayedAdLoad and the handler lets go of it.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    /**
     * Called after onCreate with the toolbar's colours, so the screen can match its own controls.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    /**
     * Called once, a moment after the screen has been created: the screen puts its ad in place.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Ends onCreateOptionsMenu for a menu the screen has inflated. With tintIcons set, the action
     * icons take the toolbar's text colour; otherwise they keep their own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        // Call this after inflating, since only the items already in the menu are tinted.
        if (tintIcons)
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Falls back to the activity's context when the layout has no toolbar.
            int color = ThemeUtils.getTextColor(toolbar != null ? toolbar.getContext() : this);
            for (int i = 0; i < menu.size(); i++)
            {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                {
                    // mutate() gives this icon its own state, so the tint does not spread to other
                    // drawables loaded from the same resource; SRC_IN paints the colour over the
                    // icon's shape and keeps its transparency.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String parent = parentHelper.findParent(this);
            if (parent != null)
            {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP reuses a parent already on the back stack and closes the screens above
                // it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // With no declared parent, Up falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent screen of a screen among the class names it lists.
     */
    public static class ParentHelper
    {
        /**
         * Whether one of the screen's listed parents is an activity of this program. The variant
         * names the look the caller is built with; every screen here has the same one, so it does
         * not narrow the search.
         */
        public boolean isReachable(MivorioActivity activity, String variant)
        {
            return findParent(activity) != null;
        }

        /**
         * The first listed parent that the manifest declares, or null.
         */
        String findParent(MivorioActivity activity)
        {
            // The listed order decides: with {"x.HomeActivity", "x.ListActivity"} and only
            // x.ListActivity declared, x.ListActivity is returned.
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    // Throws NameNotFoundException when the manifest has no such activity; the
                    // ComponentName takes this app's package, so only its own screens can be
                    // found.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not part of this program: try the next one.
                }
            }
            return null;
        }
    }
}
