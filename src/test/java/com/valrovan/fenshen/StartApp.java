/*
 * Not a check: it builds the main screen, prints its header texts and each row's fields, or the
 * empty view's text, and renders the window to target/screen.png for a look.
 */
package com.valrovan.fenshen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its Android host: CloneApp and MainActivity from the manifest.
 * Prints what the main screen shows and saves it as target/screen.png.
 * Run: mvn -B test -Dtest=StartApp (the name keeps it out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work so the printed texts are the settled ones.
        shadowOf(Looper.getMainLooper()).idle();
        // The work-profile status and button, then the engine's two status lines.
        for (int id : new int[]{R.id.status_wp, R.id.btn_work_profile, R.id.status_engine, R.id.status_engine_detail}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        ListView list = activity.findViewById(R.id.clone_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder sb = new StringBuilder("row " + i + ":");
            // One line per row: name, mode tag, status and last launch, separated by spaces.
            for (int t : new int[]{R.id.name, R.id.mode_tag, R.id.status, R.id.last_launch}) {
                sb.append(' ').append(((TextView) row.findViewById(t)).getText());
            }
            System.out.println(sb);
        }
        // Only an empty list prints the empty view's text.
        if (list.getAdapter().isEmpty()) {
            System.out.println("empty_view: " + ((TextView) activity.findViewById(R.id.empty_view)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp-xhdpi
        // qualifiers set; NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, the project root when run under mvn.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
