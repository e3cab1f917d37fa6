/*
 * Opens the app the way a launcher does and prints the first screen's visible texts. After
 * StandIns.start(), it asks the package manager for this package's MAIN/LAUNCHER activity and
 * builds that activity with the same intent. It then walks the window's view tree depth first,
 * appending each visible TextView's class and text.
 */
package com.brinodex.moby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/**
 * The start command (README): opens the app as a device's launcher would, with the stand-ins
 * of stubs/ running, and reports the screen that came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) takes the first match and throws IndexOutOfBoundsException if no launcher
        // activity is declared.
        ResolveInfo target = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(context, target.activityInfo.name);
        Activity screen = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(target.activityInfo.name), launcher).setup().get();
        StringBuilder report = new StringBuilder("Screen up: " + screen.getClass().getName());
        describe(screen.getWindow().getDecorView(), report);
        System.out.println(report);
    }

    private static void describe(View view, StringBuilder report) {
        // Returning before the child loop skips a hidden view together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too. An empty field with a hint prints as:
            // EditText "" hint "Utente".
            report.append("\n  ").append(view.getClass().getSimpleName()).append(" \"")
                    .append(text.getText()).append(text.length() == 0 && text.getHint() != null ? "\" hint \"" + text.getHint() : "").append('"');
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the report follows the layout's drawing
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), report);
        }
    }
}
