/*
 * Shows the tickets saved on the device and lets a checker validate one on the spot. Tapping a row
 * opens a dialog for a numeric, masked checker code. On OK, DataManager.checkTicket is called with
 * the row's Code and the typed code, and only a true result vibrates and reloads the list from
 * storage. The soft keyboard is forced open when the dialog appears and toggled off by either
 * button.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.TicketsAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomEditText;

import org.json.JSONObject;

public class TicketListActivity extends Activity {

    private TicketsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_list);

        // The list is read once here and refreshed only after a successful check.
        mAdapter = new TicketsAdapter(this,DataManager.getTickets(this));
        ListView listView = (ListView)findViewById(R.id.ticket_list);
        listView.setAdapter(mAdapter);
        this.setActionBar();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Final so the OK handler can read the tapped ticket's Code after this method
                // returns.
                final JSONObject jsonObject = (JSONObject)mAdapter.getItem(position);
                final Resources res = getResources();

                AlertDialog.Builder alert = new AlertDialog.Builder(TicketListActivity.this);
                alert.setTitle(res.getString(R.string.enter_checker_code));

                final CustomEditText input = new CustomEditText(TicketListActivity.this);
                // Digits only, shown masked as typed.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard up until a dialog button toggles it off.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                alert.setView(input);

                alert.setPositiveButton(res.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                        String checkerCode = input.getText().toString();
                        String ticketCode = jsonObject.getString("Code");
                        // A missing Code or a failed check leaves the list unchanged and gives no
                        // feedback.
                        if(DataManager.checkTicket(TicketListActivity.this, ticketCode, checkerCode)){
                           Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // Vibrate for 500 milliseconds
                            v.vibrate(500);
                            // Reloads from storage instead of editing the row, so the list shows
                            // whatever checkTicket saved.
                            mAdapter.setData(DataManager.getTickets(TicketListActivity.this));
                        }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Runs after a check whether it passed or failed, so the keyboard closes
                        // on every OK.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                });

                alert.setNegativeButton(res.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });

        // A restored language is applied before Core.resetLanguage runs, matching what
        // onSaveInstanceState stored.
        if(savedInstanceState != null)
        {
            String language = savedInstanceState.getString("Language");
            Core.setLanguage(language, getBaseContext());
        }

        Core.resetLanguage(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putString("Language", Core.getLanguage(getApplicationContext()));
    }

    private void setActionBar() {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.museum_select_title_view, null);
            actionBar.setCustomView(customView);
        }
    }
}
