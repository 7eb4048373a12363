/*
 * Lets the user pick the app language from a list and then continues either into the current
 * museum or to the museum picker. mIsFixed, read from the FixedMuseum config flag in onCreate,
 * decides whether the list comes from the current museum's Languages array or from the locales of
 * the app's assets. onResume rebuilds the list through setControls each time, which also requests
 * any missing permissions, and then resets DataManager with this activity as its context. Tapping
 * a language sets it through Core, and checkMuseum decides whether the museum data download starts
 * or PickMuseumMainActivity opens.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.NameValue;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.NameValueAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickLanguage extends Activity {
    private ListView _languageList;
    /**
     * Request codes for requestPermissions; each permission has its own code.
     */
    private static int ZXING_CAMERA_PERMISSION = 1;
    private static int LOCATION_PERMISSION = 2;
    private static int LOCATION_PERMISSION2 = 4;
    private static int WRITE_PERMISSION = 3;
    /**
     * Stays false if the config cannot be read in onCreate.
     */
    private boolean mIsFixed;

    /**
     * For each language code a copy of the current configuration is given that locale, and
     * language_name is read from a context built on it, so each entry shows the language's name in
     * that language while its Value holds the code. The fixed branch needs both a current museum
     * and mIsFixed.
     */
    private NameValue[] getLanguages() {
        AssetManager assetManager = getAssets();
        ArrayList<NameValue> values = new ArrayList();

        try {
            String[] locales = assetManager.getLocales();
            JSONObject jsonObject = DataManager.getCurrentMuseum(getApplicationContext());

            if (jsonObject != null && mIsFixed) {
                JSONArray languages = new JSONArray(jsonObject.getString("Languages"));

                for (int i = 0; i < languages.length(); i++) {
                    try {
                        Configuration conf = new Configuration(getResources().getConfiguration());
                        conf.locale = new Locale(languages.getString(i));
                        Resources resources = createConfigurationContext(conf).getResources();
                        String langVal = resources.getString(R.string.language_name);
                        if (!langVal.isEmpty()) {
                            values.add(new NameValue(langVal, languages.getString(i)));
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                for (int i = 0; i < locales.length; i++) {
                    try {
                        Configuration conf = new Configuration(getResources().getConfiguration());
                        conf.locale = new Locale(locales[i]);
                        // The Locale has already been built from the full string; only the stored
                        // code loses its region, so "en_GB" is kept as "en".
                        if (locales[i].contains("_")) {
                            int ind = locales[i].indexOf("_");
                            locales[i] = locales[i].substring(0, ind);
                        }
                        Resources resources = createConfigurationContext(conf).getResources();
                        String langVal = resources.getString(R.string.language_name);
                        Boolean found = false;
                        // Entries are deduplicated by displayed name, so locales that resolve to
                        // the same language_name text appear once, keeping the first locale seen.
                        if (langVal != null && !langVal.isEmpty()) {
                            for (int j = 0; j < values.size(); j++) {
                                if (values.get(j).Name.equals(langVal)) {
                                    found = true;
                                }
                            }

                            if (!found && !langVal.isEmpty())
                                values.add(new NameValue(langVal, locales[i]));
                        }

                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Moves the first entry whose code equals the device language to the top, e.g. [lt, en,
        // ru] with device "en" becomes [en, lt, ru]; the break stops the loop right after the list
        // changes.
        String deviceLanguage = Locale.getDefault().getLanguage();
        int size = values.size();
        for (int i = 0; i < size; i++) {
            NameValue nameValue = values.get(i);
            if (nameValue.Value.equals(deviceLanguage)) {
                values.remove(i);
                values.add(0, nameValue);
                break;
            }
        }

        return values.toArray(new NameValue[0]);
    }

    /**
     * Returns true only in fixed mode with a nonzero CurrentMuseum, right after starting the
     * download, not after it finishes; the first runnable opens ContainerActivity and the second
     * does nothing. When false, the caller opens PickMuseumMainActivity instead.
     */
    private boolean checkMuseum() {
        boolean result = false;
        try
        {
            if(mIsFixed) {
                int currentMuseum = DataManager.getConfig(getApplicationContext()).getInt("CurrentMuseum");
                if (currentMuseum != 0) {
                    DataManager.downloadMuseumData(this, new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(PickLanguage.this, ContainerActivity.class));
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                    result = true;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    private void setControls() {
        Resources resources = getResources();

         _languageList = (ListView)findViewById(R.id.pick_language_languageList);
        NameValue[] nameValueListLanguages = getLanguages();
        // The adapter gets its text size in pixels from the language_picker_text_Size dimension.
        NameValueAdapter nameValueAdapterLanguages = new NameValueAdapter(getApplicationContext(), nameValueListLanguages, resources.getDimensionPixelSize(R.dimen.language_picker_text_Size));
        _languageList.setAdapter(nameValueAdapterLanguages);
         _languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                 Core.setLanguage(((NameValue) parent.getItemAtPosition(position)).Value, getBaseContext());
                if(!checkMuseum())
                    startActivity(new Intent(getApplicationContext(), PickMuseumMainActivity.class));
            }
        });

        // Each missing permission is requested separately with its own code, so several requests
        // can be issued in one pass, and because setControls runs on every onResume they are
        // checked again each time.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION2);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        ImageView logoImageView = (ImageView) findViewById(R.id.languageLogo);
        // A LogoId extra greater than zero shows that logo and makes the poweredBy view visible
        // and clickable.
        if(bundle != null) {
            int logoId = bundle.getInt("LogoId", 0);
            if( logoId > 0) {
                logoImageView.setVisibility(View.VISIBLE);
                logoImageView.setImageResource(logoId);
                View poweredBy = findViewById(R.id.poweredBy);
                poweredBy.setVisibility(View.VISIBLE);
                poweredBy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The market: URI opens the store app; if no app handles it,
                            // ActivityNotFoundException falls back to the store's web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lt.lannenex.enfoguide")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=lt.lannenex.enfoguide")));
                        }
                    }
                });
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_language);

        try {
            mIsFixed = DataManager.getConfig(getApplicationContext()).getBoolean("FixedMuseum");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        setControls();
        // DataManager.clean runs first, then this activity is set as its context.
        DataManager.clean();
        DataManager.setContext(this);
    }
}
