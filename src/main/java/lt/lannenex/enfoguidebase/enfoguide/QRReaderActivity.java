/*
 * Shows a ZXing scanner view over the whole screen and returns the first decoded code to the
 * caller. The camera runs only from onResume to onPause. Each resume registers this activity again
 * as the result handler, so a decode reaches handleResult, which sets the result and finishes.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.dm7.barcodescanner.zxing.sample.BaseScannerActivity;

/**
 * Full-screen scanner. The first code read finishes the screen with RESULT_OK and its text in the
 * "Barcode" extra.
 */
public class QRReaderActivity extends BaseScannerActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here lets go of the camera while the screen is hidden, and onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent();
        intent.putExtra("Barcode", rawResult.getText());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
