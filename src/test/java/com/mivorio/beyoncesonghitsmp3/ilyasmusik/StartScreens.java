/*
 * Renders each player screen once so it can be looked at, without asserting anything. start serves
 * the feed and then calls show for each screen. show lets host run, lays the decor view out at
 * 480x800, prints the title and every visible non-empty text, draws the view into a bitmap and
 * writes it to target/ as a PNG named after the class, then destroys the screen.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program: launches each player screen under Robolectric (its host), prints the screen's
 * visible texts and writes a PNG of it to target/. The podcast feed comes from a local server.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the size of the PNGs, so the screen is laid out as it is drawn
public class StartScreens
{
    @Test
    public void start() throws Exception
    {
        // try-with-resources closes web after both screens have been shown, and also when show
        // throws.
        try (Web web = new Web().serve("example.org/podcast/feed.xml", "application/rss+xml", Web.FEED.getBytes("UTF-8")))
        {
            Host host = new Host();
            show(host, Audio554480.class);
            show(host, Audio554485.class);
            host.close();
        }
    }

    private static void show(Host host, Class<? extends Activity> screen) throws Exception
    {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // A single call to host.run(2000) with no polling, longer than any single run in the
        // tests, before the screen is laid out and drawn.
        host.run(2000);
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen.getSimpleName() + ": " + controller.get().getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: target/" + screen.getSimpleName() + ".png");
        controller.pause().stop().destroy();
        host.run(200);
    }

    private static void printTexts(View view)
    {
        // A view that is invisible or gone is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            System.out.println("   " + ((TextView)view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                printTexts(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
