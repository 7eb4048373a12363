// Stand-in for Braintree's drop-in PaymentRequest: keeps the client token and amount and builds the
// intent that opens the stand-in DropInActivity, so the app's code runs under Robolectric.
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {

    private String mClientToken;
    private String mAmount;

    public PaymentRequest clientToken(String clientToken) {
        mClientToken = clientToken;
        return this;
    }

    public PaymentRequest amount(String amount) {
        mAmount = amount;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, DropInActivity.class);
        intent.putExtra("clientToken", mClientToken);
        intent.putExtra("amount", mAmount);
        return intent;
    }
}
