package me.dm7.barcodescanner.zxing.sample;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Base of the scanner screens. setupToolbar shows the action bar's home button as up, and a tap
 * on it closes the screen.
 */
public class BaseScannerActivity extends FragmentActivity {

    public void setupToolbar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
