/*
 * Launches the app as a user would see it and writes out the first screen that stays open.
 */
package lt.lannenex.enfoguideraseiniai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import lt.lannenex.enfoguidebase.enfoguide.TestSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the API replacement of stubs/, then StartActivity under Robolectric, following
 * each activity started until one stays; prints that screen's texts and saves target/screen.png.
 * Run: mvn test -Dtest=RunApp (the pom sets Robolectric's native graphics mode, which draws real pixels)
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        TestSupport.useServer();
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next;
        // Stops at the first activity that is not finishing, or at one that finishes without
        // starting another. StartActivity finishes after starting the language picker, so at least
        // one step is taken.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The class is resolved by name from the intent's component; a class that is not an
            // Activity makes asSubclass throw ClassCastException.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            // Runs work the new activity posted to the main looper, so a finish it posts is seen
            // by the next isFinishing check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // Needs a laid-out decor view, since createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Prints texts depth first, in child order; an invisible or gone view is skipped along with
     * its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
