/*
 * Shows a museum picker that combines a search list with a live barcode scanner, and hands the
 * chosen museum to the next screen. Typing in the search box schedules a lookup three seconds
 * later, and only the latest text is searched. A code from the embedded scanner, or a "Barcode"
 * extra returned to onActivityResult, is sent to the same museum lookup. Every path ends in
 * pickMuseum, which stores the museum, downloads its data and then replaces this activity with
 * ContainerActivity. The scanner camera runs between onResume and onPause.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.MuseumListAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomEditText;
import lt.lannenex.enfoguidebase.enfoguide.api.EnfoGuideApi;
import lt.lannenex.enfoguidebase.enfoguide.api.RunnableWithException;
import lt.lannenex.enfoguidebase.enfoguide.api.RunnableWithJSONArrayResult;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.dm7.barcodescanner.zxing.sample.BaseScannerActivity;
import me.dm7.barcodescanner.zxing.sample.CameraSelectorDialogFragment;
import me.dm7.barcodescanner.zxing.sample.FormatSelectorDialogFragment;
import me.dm7.barcodescanner.zxing.sample.MessageDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickMuseum extends BaseScannerActivity implements MessageDialogFragment.MessageDialogListener, ZXingScannerView.ResultHandler, FormatSelectorDialogFragment.FormatSelectorDialogListener, CameraSelectorDialogFragment.CameraSelectorDialogListener {

    private EnfoGuideApi api = Core.getApi();
    private MuseumListAdapter MuseumAdapter;
    private ListView MuseumList;
    private static int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Request code that onActivityResult matches before it reads the "Barcode" extra.
     */
    final static int ZXING_CAMERA_REQUEST = 1;
    private boolean noStart;
    private ImageButton QrReadButton;
    private CustomEditText SearchText;
    private ZXingScannerView mScannerView;
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
    private static final String CAMERA_ID = "CAMERA_ID";
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Positions in ZXingScannerView.ALL_FORMATS. A null or empty list means every format, as
     * setupFormats shows.
     */
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Stays -1 until setupCamera finds a back-facing camera or onCameraSelected sets an id.
     */
    private int mCameraId = -1;

    /**
     * Runs three seconds after an edit, with the text as it was then, and also once from onCreate
     * with an empty string. The scanner area is visible only while the query is empty, and this
     * toggle happens even when the search is then skipped as stale.
     */
    private void doDelayedSearch(final String query) {
        try {
            ViewGroup scannerGroup = (ViewGroup) findViewById(R.id.scanner_holder);
            if (query.isEmpty()) {
                scannerGroup.setVisibility(View.VISIBLE);
            } else {
                scannerGroup.setVisibility(View.GONE);
            }
            // Only search if the text has not changed since the search was scheduled
            if (query.equals(this.SearchText.getText().toString())) {
                RunnableWithJSONArrayResult onSuccess = new RunnableWithJSONArrayResult() {
                    @Override
                    public void run(JSONArray data) {
                        // A slower, older request must not overwrite results for newer text, so
                        // the response is used only if the box still holds this query.
                        if (PickMuseum.this.SearchText.getText().toString().equals(query)) {
                            PickMuseum.this.MuseumAdapter.setData(data);
                        }
                    }
                };
                RunnableWithException onError = new RunnableWithException() {
                    @Override
                    public void run(Exception err) {
                        if (PickMuseum.this.SearchText.getText().toString().equals(query)) {
                            Common.showErrorMessage(PickMuseum.this, R.string.error);
                            err.printStackTrace();
                        }
                    }
                };
                // An empty query is sent too, so at startup the list is filled from a search with
                // no filter.
                this.api.getMuseums(Core.getLanguage(getApplicationContext()), query, onSuccess, onError);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * If storing the current museum throws, the error is only printed and the download still
     * starts.
     */
    private void pickMuseum(JSONObject museum) {
        try {
            DataManager.setCurrentMuseum(getApplicationContext(), museum);
        } catch (Exception err) {
            err.printStackTrace();
        }
        DataManager.downloadMuseumData(this, new Runnable() {
            @Override
            public void run() {
                // Runs only when the download calls back, and finish() removes the picker from the
                // back stack.
                Intent newActivity = new Intent(PickMuseum.this, ContainerActivity.class);
                startActivity(newActivity);
                finish();
            }
        }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            // A null intent, a cancelled result or another request code is ignored.
            if (requestCode == ZXING_CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
                try {
                    String text = intent.getExtras().getString("Barcode");
                    RunnableWithJSONArrayResult onSuccess = new RunnableWithJSONArrayResult() {
                        @Override
                        public void run(JSONArray data) {
                            try {
                                // Only an unambiguous match opens a museum. Zero or several
                                // results leave the screen as it was, with no message.
                                if (data.length() == 1) {
                                    JSONObject museum = data.getJSONObject(0);
                                    pickMuseum(museum);
                                }
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    };
                    RunnableWithException onError = new RunnableWithException() {
                        @Override
                        public void run(Exception err) {
                            Common.showErrorMessage(PickMuseum.this, R.string.error);
                        }
                    };
                    this.api.getMuseums(Core.getLanguage(getApplicationContext()), text, onSuccess, onError);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under "Language" so that onCreate can restore it after the activity is recreated.
        savedInstanceState.putString("Language", Core.getLanguage(getApplicationContext()));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        if (bundle != null) {
            // If no language was saved, the current language is used as the default, so
            // setLanguage always gets a value.
            String language = bundle.getString("Language", Core.getLanguage(getApplicationContext()) );
            Core.setLanguage(language, getBaseContext());
        }
        // Runs before setContentView, so the layout is inflated after the language has been
        // applied.
        Core.resetLanguage(getBaseContext());
        super.onCreate(bundle);
        setContentView(R.layout.activity_pick_museum);
        this.setControls();
        // When noStart is false, the camera is set up and an empty search fills the list.
        if (!this.noStart) {
            setupCamera();
            doDelayedSearch("");
        }
    }

    private void setupCamera() {
        // Resets flash to off, autofocus to on and formats to "all" each time the camera is set
        // up.
        mFlash = false;
        mAutoFocus = true;
        mSelectedIndices = null;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            // Takes the first back-facing camera. If there is none, mCameraId keeps its earlier
            // value.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
                break;
            }
        }
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.scanner_holder);
        mScannerView = new ZXingScannerView(this);
        // Index 0 places the scanner before the holder's other children, so they are drawn on top
        // of it.
        contentFrame.addView(mScannerView, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears DataManager each time the picker comes back into view, for example after
        // returning from another screen.
        DataManager.clean();
        if (mScannerView != null) {
            mScannerView.setResultHandler(this);
            // Started here and stopped in onPause, so the camera is held only while the activity
            // is in the foreground.
            mScannerView.startCamera();
        }
    }

    public void setControls() {
        try {
            MuseumList = (ListView) findViewById(R.id.museum_list);
            MuseumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long itemid) {
                    try {
                        // The adapter's items are cast to JSONObject, and the same object is
                        // passed on to pickMuseum.
                        JSONObject museum = (JSONObject) listView.getItemAtPosition(position);
                        pickMuseum(museum);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });

            // The list starts empty, and doDelayedSearch fills it later through setData.
            MuseumAdapter = new MuseumListAdapter(getApplicationContext(), new JSONArray());
            MuseumList.setAdapter(MuseumAdapter);
            SearchText = (CustomEditText)findViewById(R.id.museum_list_search_text);
            SearchText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    final String query = s.toString();
                    Runnable delayed = new Runnable() {
                        @Override
                        public void run() {
                            doDelayedSearch(query);
                        }
                    };
                    // Earlier posts are not cancelled. For example, typing "a" then "ab" within
                    // three seconds runs doDelayedSearch("a"), which finds "ab" in the box and
                    // skips, and then doDelayedSearch("ab"), which searches.
                    SearchText.postDelayed(delayed, 3000);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });
        } catch (Exception err) {
            // Setup errors are shown to the user as a toast, not only logged.
            Toast.makeText(getApplicationContext(), err.getMessage(), Toast.LENGTH_LONG).show();
            err.printStackTrace();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (mScannerView != null) {
            // Restarts the preview after a message dialog is confirmed.
            mScannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onFormatsSaved(ArrayList<Integer> selectedIndices) {
        mSelectedIndices = selectedIndices;
        // Applies the new selection to the scanner at once.
        setupFormats();
    }

    @Override
    public void onCameraSelected(int cameraId) {
        mCameraId = cameraId;
        if (mScannerView != null) {
            // Restarting with the chosen camera resets its state, so the stored flash and
            // autofocus settings are applied again.
            mScannerView.startCamera(mCameraId);
            mScannerView.setFlash(mFlash);
            mScannerView.setAutoFocus(mAutoFocus);
        }
    }

    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        // An empty selection is treated like no selection, so the scanner never runs with zero
        // formats. All indices are filled in and kept in mSelectedIndices.
        if (mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        // Each index is looked up in ALL_FORMATS. For example, [0, 2] enables the formats at
        // positions 0 and 2.
        for (int index : mSelectedIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if (mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            // Plays the default notification sound as feedback for a scan. If getting or playing
            // it throws, the outer catch also skips the lookup below.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
            try {
                RunnableWithJSONArrayResult onSuccess = new RunnableWithJSONArrayResult() {
                    @Override
                    public void run(JSONArray data) {
                        try {
                            // Same rule as the result from the scanner activity: exactly one match
                            // opens the museum, otherwise the scan is ignored and scanning goes on.
                            if (data.length() == 1) {
                                JSONObject museum = data.getJSONObject(0);
                                pickMuseum(museum);
                            } else {
                                mScannerView.resumeCameraPreview(PickMuseum.this);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                };
                RunnableWithException onError = new RunnableWithException() {
                    @Override
                    public void run(Exception err) {
                        Common.showErrorMessage(PickMuseum.this, R.string.error);
                        // On error the preview resumes as well, so the user can scan again after
                        // the message.
                        mScannerView.resumeCameraPreview(PickMuseum.this);
                    }
                };
                this.api.getMuseums(Core.getLanguage(getApplicationContext()), rawResult.getText(), onSuccess, onError);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
