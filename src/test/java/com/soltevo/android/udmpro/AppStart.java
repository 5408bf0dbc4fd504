/*
 * Starts the launcher activity once, answers any startup dialogs, renders the window to a 720 by
 * 1280 bitmap, and prints what the screen and the toolbar menu show. The test asserts nothing, so
 * it fails only when a step throws.
 */
package com.soltevo.android.udmpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under its host, Robolectric: the launcher activity of the manifest comes up
 * from the MAIN/LAUNCHER intent with the manifest's Application; the first-run EULA is accepted
 * and the first-start language prompt left with Back, as a user would; the screen is drawn to
 * target/start.png and its texts and options menu are printed.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The explicit component with MAIN and LAUNCHER matches the intent a launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.soltevo.android.udmpro", UDMProTabSliderActivity.class.getName());
        Activity activity = Robolectric.buildActivity(UDMProTabSliderActivity.class, launch).setup().get();
        // Idles so that dialogs posted during start are shown before the loop looks for them.
        shadowOf(activity.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            // For a dialog that is not an AlertDialog, its own OK view is looked up by id, so
            // custom dialogs with an OK button are accepted as well.
            View ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : dialog.findViewById(R.id.OK);
            if (ok != null && ok.getVisibility() == View.VISIBLE) {
                System.out.println("Accepting: " + shadowOf(dialog).getTitle());
                ok.performClick();
            } else {
                System.out.println("Leaving with Back: " + shadowOf(dialog).getTitle());
                dialog.onBackPressed();
            }
            shadowOf(activity.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        // Exact measure specs force a full 720 by 1280 layout, since no real window sizes the view
        // here.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Under native graphics mode, drawing produces real pixels in the bitmap.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (target/start.png):");
        printTexts(decor);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        System.out.println("Options menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
    }

    private static void printTexts(View v) {
        // Hidden views are skipped together with their subtrees, and empty texts are not printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
