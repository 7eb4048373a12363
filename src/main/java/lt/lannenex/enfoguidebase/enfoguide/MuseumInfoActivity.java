/*
 * Shows one museum's details from a JSON string passed in the launching intent's "data" extra, and
 * offers actions built from that same object. onCreate parses the JSON into mMuseumData, fills the
 * photo, title and description, then sets up the phone, email, website and ticket buttons and the
 * address and working-hours texts, so every later step depends on that parse having run first.
 * Working hours pass through getWorkingHours and appendWeekDayString, which format one line per
 * open weekday. Choosing the museum stores mMuseumData through DataManager and opens
 * ContainerActivity from the runnable handed to the data download. The language saved in
 * onSaveInstanceState is re-applied at the start of onCreate, before the layout is inflated.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.util.Iterator;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomButton;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.ImageViewFromUrl;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class MuseumInfoActivity extends Activity {
    private int PHONE_PERMISSION = 10;
    private JSONObject mMuseumData;
    private int mScreenW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved language is applied before resetLanguage and setContentView, so
        // it is already in place when the layout is inflated.
        if (savedInstanceState != null) {
            Core.setLanguage(savedInstanceState.getString("Language"), getBaseContext());
        }
        Core.resetLanguage(this);

        setContentView(R.layout.activity_museum_info);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Width in pixels of the default display, used below as the required width of the header
        // photo.
        mScreenW = point.x;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        try {
            // If the "data" extra is missing or is not valid JSON, the rest of this block is
            // skipped, mMuseumData stays null and the photo, title and description stay as the
            // layout defines them.
            mMuseumData = new JSONObject(bundle.getString("data"));
            if(!Common.isNull(mMuseumData , "Photo")) {
                MediaModel mediaModel = new MediaModel(mMuseumData.getJSONObject("Photo"));
                if (mediaModel.HasMedia()) {
                    ImageViewFromUrl photo = (ImageViewFromUrl) findViewById(R.id.museum_info_photo);
                    photo.disablePicturePreview();
                    // Asks for the image at the full screen width and a height of 180.
                    photo.setRequiredSize(mScreenW, 180);

                    //add image ver
                    mediaModel.setNameWithVersion(true);
                    // The name is switched to its versioned form before the media is handed to the
                    // view.
                    photo.setMedia(mediaModel, 0);
                }
            }
            CustomTextView title = (CustomTextView) findViewById(R.id.museum_info_title);
            title.setText(Core.getTranslation(this, mMuseumData.getString("Name")));
            CustomTextView fullDescription = (CustomTextView) findViewById(R.id.museum_info_description);
            fullDescription.setText(Core.getTranslation(this, mMuseumData.getString("DescriptionLong")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        CustomButton pickMuseumButton = (CustomButton) findViewById(R.id.museum_info_OpenButton);
        pickMuseumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMuseum();
            }
        });

        CustomTextView workingHours = (CustomTextView)findViewById(R.id.working_hours);
        // getWorkingHours returns an empty string when the field is absent, which leaves this view
        // empty.
        workingHours.setText(getWorkingHours());

        setActionBar();

        try {
            final CustomButton phone = (CustomButton) findViewById(R.id.phone);
            // Each contact button is shown only when its field passes Common.isNull; otherwise it
            // is made INVISIBLE, which still keeps its space in the layout. Each button has its
            // own try block, so a failure in one does not stop the others from being set up.
            if (!Common.isNull(mMuseumData, "Phone")) {
                phone.setVisibility(View.VISIBLE);
                phone.setText(mMuseumData.getString("Phone"));
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_VIEW with a tel: URI opens the dialer with the number filled
                            // in rather than placing the call. The number is read again from
                            // mMuseumData at click time.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mMuseumData.getString("Phone")));
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                phone.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final CustomButton email = (CustomButton)findViewById(R.id.email);
            if (!Common.isNull(mMuseumData, "Email")) {
                email.setVisibility(View.VISIBLE);
                // Kept in a final local so the click listener uses the value read during setup.
                final String emailStr = mMuseumData.getString("Email");
                email.setText(emailStr);
                email.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_SEND with type text/plain and an EXTRA_EMAIL array addresses
                            // the message; subject and body start empty, and the chooser lets the
                            // user pick the sending app.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailStr});
                            intent.putExtra(Intent.EXTRA_SUBJECT, "");
                            intent.putExtra(Intent.EXTRA_TEXT, "");
                            startActivity(Intent.createChooser(intent, ""));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                email.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final CustomButton website = (CustomButton)findViewById(R.id.website);
            if (!Common.isNull(mMuseumData, "Website")) {
                website.setVisibility(View.VISIBLE);
                final String websiteStr = mMuseumData.getString("Website");
                website.setText(websiteStr);
                website.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The raw website string is parsed as given; if no app handles the
                            // URI, startActivity throws and the catch only logs it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteStr));
                            startActivity(browserIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                website.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final CustomTextView address = (CustomTextView)findViewById(R.id.address);
            address.setText(getAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final CustomButton buyButton = (CustomButton)findViewById(R.id.museum_info_ticketButton);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent ticketIntent = new Intent(MuseumInfoActivity.this, TicketBuyActivity.class);
                        // The museum id is read from "Id" at click time and passed to
                        // TicketBuyActivity as the "MuseumId" extra.
                        ticketIntent.putExtra("MuseumId", mMuseumData.getInt("Id"));
                        startActivity(ticketIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides the views' state, the language is saved, so that onCreate can restore it after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("Language", Core.getLanguage(getApplicationContext()));
    }

    /**
     * Joins street, city and country in that order, each followed by a newline, skipping keys that
     * are absent or empty. For example, street "Main 1", no city and country "LT" give "Main
     * 1\nLT\n", trailing newline included. If reading a value throws, whatever was appended so far
     * is returned.
     */
    private String getAddress() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            if (mMuseumData.has("AddressStreet") && !mMuseumData.getString("AddressStreet").isEmpty()) {
                stringBuilder.append(mMuseumData.getString("AddressStreet"));
                stringBuilder.append("\n");
            }

            if (mMuseumData.has("AddressCity") && !mMuseumData.getString("AddressCity").isEmpty()) {
                stringBuilder.append(mMuseumData.getString("AddressCity"));
                stringBuilder.append("\n");
            }

            if (mMuseumData.has("AddressCountry") && !mMuseumData.getString("AddressCountry").isEmpty()) {
                stringBuilder.append(mMuseumData.getString("AddressCountry"));
                stringBuilder.append("\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * WorkingHours holds a JSON string, not a nested object, so it is parsed a second time here.
     * Keys are visited in the order the JSONObject returns them, so the lines are not sorted by
     * weekday in this method.
     */
    private String getWorkingHours() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            if (Common.isNull(mMuseumData, "WorkingHours")) {
                return "";
            }

            JSONObject workingHours = new JSONObject(mMuseumData.getString("WorkingHours"));
            final Iterator<?> keys = workingHours.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                appendWeekDayString(stringBuilder, workingHours, key);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Appends one line for a weekday key only when its object has IsOpen true; closed, missing and
     * null days add nothing. Hour and Minute are read as strings, parsed to int and padded to two
     * digits, so Hour "9", Minute "5" with TimeTo 17 and 30 gives "<day name> 09:05 - 17:30\n",
     * the day name being looked up as a string resource named by the key. A non-numeric value
     * throws before the append, so that day is skipped.
     */
    private void appendWeekDayString(StringBuilder stringBuilder, JSONObject jsonObject, String weekday) {
        try {
            if (!jsonObject.has(weekday) || jsonObject.isNull(weekday)) {
                return;
            }

            JSONObject weekdayJSON = jsonObject.getJSONObject(weekday);
            if (weekdayJSON.getBoolean("IsOpen")) {
                DecimalFormat df = new DecimalFormat("00");
                JSONObject timeFrom = weekdayJSON.getJSONObject("TimeFrom");
                JSONObject timeTo = weekdayJSON.getJSONObject("TimeTo");

                String timeFromStr = String.format("%s:%s", df.format(Integer.parseInt(timeFrom.getString("Hour"))), df.format(Integer.parseInt(timeFrom.getString("Minute"))));
                String timeToStr = String.format("%s:%s", df.format(Integer.parseInt(timeTo.getString("Hour"))), df.format(Integer.parseInt(timeTo.getString("Minute"))));

                stringBuilder.append(String.format("%s %s - %s\n", Common.getStringResourceByName(this, weekday), timeFromStr, timeToStr));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_museum_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for any item, so no selection falls through to the default handling;
        // only menu_item_ticket opens TicketListActivity.
        if (item != null) {
            if (item.getItemId() == R.id.menu_item_ticket) {
                Intent ticketListIntent = new Intent(this, TicketListActivity.class);
                startActivity(ticketListIntent);
            }
        }
        return true;
    }

    /**
     * Replaces the action bar title with the museum_select_title_view layout; nothing happens when
     * the activity has no action bar.
     */
    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.museum_select_title_view, null);
            actionBar.setCustomView(customView);
        }
    }

    /**
     * A failure while storing the current museum is only logged, and the download still starts.
     * Its first runnable opens ContainerActivity; null is passed as the third argument.
     */
    private void pickMuseum() {
        try {
            DataManager.setCurrentMuseum(getApplicationContext(), mMuseumData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DataManager.downloadMuseumData(this, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MuseumInfoActivity.this, ContainerActivity.class));
            }
        }, null);
    }
}
