/*
 * Adds nothing to BaseScannerActivity except calling setupToolbar once the inherited onCreate has
 * run.
 */
package me.dm7.barcodescanner.zxing.sample;

import android.os.Bundle;

public class SimpleScannerFragmentActivity extends BaseScannerActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);  // Always call the superclass first
        setupToolbar();
    }
}
