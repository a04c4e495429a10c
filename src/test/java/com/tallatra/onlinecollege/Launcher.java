/*
 * Boots the real activity through Host and waits until its playlist adapter exists. It then lays
 * the window out at a fixed 720×1280, prints the action-bar title, track title, times and the text
 * of each visible playlist row, and renders the same view tree to a PNG.
 */
package com.tallatra.onlinecollege;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: launches Audio535506 with the real manifest,
 * resources and assets, prints what the screen shows and writes target/screenshot.png.
 * Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host host = Host.install();
        Audio535506 activity = host.launch().get();
        // The adapter is set only once the playlist arrives through services and background work,
        // so it is awaited and not read right after launch.
        host.await(() -> activity.playlistView.getAdapter() != null);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives the views real sizes at the screenshot's size,
        // and the RecyclerView only has child rows after layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Title:   " + activity.getActionBar().getTitle());
        System.out.println("Track:   " + text(activity, R.id.track_title));
        System.out.println("Times:   " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        RecyclerView list = activity.playlistView;
        // Only the rows laid out on the 1280-pixel screen are children, so a longer playlist
        // prints just those.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ":  " + texts(list.getChildAt(i)));
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // With native graphics mode the canvas draws real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static CharSequence text(Audio535506 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /**
     * Flattens a row to text: a TextView gives its own text, a ViewGroup joins its children's
     * non-empty texts with " | ", and any other view gives "". For example, a row holding "A" and
     * an empty description prints "A".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (t.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
