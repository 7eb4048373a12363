// Stand-in for Braintree's drop-in payment screen: billing is not rebuilt, so it answers unpaid
// (RESULT_CANCELED, no nonce) at once, so the app's code runs under Robolectric.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Bundle;

public class DropInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
