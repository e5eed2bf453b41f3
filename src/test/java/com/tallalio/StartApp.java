package com.tallalio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.DeviceServices;

/**
 * The start: opens the main screen the way Android would, prints it and writes
 * target/screen.png. Run with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Device services go in before the activity is built so the screen finds them while it
        // starts.
        DeviceServices.install();
        HotspotSettings screen = Robolectric.buildActivity(HotspotSettings.class).setup().visible().get();
        // Let posted start-up work finish before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(TallalioUtils.appLabel + " - " + screen.m_txtVersion.getText());
        print(screen.getPreferenceScreen(), "");

        View root = screen.getWindow().getDecorView();
        // With no real display, the decor view is measured and laid out by hand at 480 × 800
        // before it can be drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; the stream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Prints each preference with its summary, indenting two more spaces per nested group.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            System.out.println(indent + pref.getTitle() + (pref.getSummary() != null ? ": " + pref.getSummary() : ""));
            if (pref instanceof PreferenceGroup) {
                print((PreferenceGroup) pref, indent + "  ");
            }
        }
    }
}
