/*
 * Checks that StartActivity pins the app to museum 1232, then hands over to PickLanguage with its
 * own logo and finishes itself.
 */
package lt.lannenex.enfoguideraseiniai;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.PickLanguage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void fixesMuseumAndOpensLanguagePicker() throws Exception {
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(DataManager.getConfig(activity).getBoolean("FixedMuseum"));
        assertEquals(1232, DataManager.getCurrentMuseumId(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickLanguage.class.getName(), next.getComponent().getClassName());
        // 0 is the default, so a missing LogoId extra fails the test rather than passing by
        // accident.
        assertEquals(R.drawable.ras_logo, next.getIntExtra("LogoId", 0));
        assertTrue(activity.isFinishing());
    }
}
