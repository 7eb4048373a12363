/*
 * On first creation, pins DataManager to a fixed museum id, then opens the PickLanguage screen
 * with a logo drawable and closes itself. If any step throws, the exception is printed and this
 * activity is neither forwarded nor finished.
 */
package lt.lannenex.enfoguideraseiniai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.PickLanguage;

public class StartActivity extends Activity {

    /** Called when the activity is first created.  */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // This must precede the start of PickLanguage so that the museum is chosen before the
            // next screen runs.
            DataManager.setFixedMuseum(getApplicationContext(), 1232);

            Intent intentPickLanguage = new Intent(this, PickLanguage.class);
            // PickLanguage reads the logo resource id under the "LogoId" key.
            intentPickLanguage.putExtra("LogoId", R.drawable.ras_logo);
            startActivity(intentPickLanguage);
            // Finishing here removes this activity from the back stack, so Back from PickLanguage
            // does not return to it.
            finish();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }



    @Override
    public void onResume() {
        super.onResume();


    }

}
