/*
 * Runs a ticket purchase for one museum: a list of ticket types with editable quantities, a buy
 * button, and a Braintree drop-in payment flow. Each quantity change re-runs onQuantityChanged,
 * which enables the button only while the summed quantity is above zero. A tap asks the server for
 * a client token, amount and order id, then opens the drop-in. The nonce it returns is posted with
 * that order id, and the tickets that come back are stored through DataManager. The order id and
 * language are kept in the saved state so a restarted activity can still finish the payment.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.TicketTypesAdapter;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomButton;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnQuantityChangeListener;
import lt.lannenex.enfoguidebase.enfoguide.api.EnfoGuideApi;
import lt.lannenex.enfoguidebase.enfoguide.api.RunnableWithJSONObjectResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketBuyActivity extends Activity implements OnQuantityChangeListener {

    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;
    public static final int WIDTH = 400;
    public static final int HEIGHT = 400;

    private ListView mListView;
    private CustomButton mBuyButton;
    private TicketTypesAdapter mTicketTypesAdapter;

    private int mMuseumId;
    /**
     * Set from the token response and sent back with the nonce, so both server calls refer to the
     * same order.
     */
    private int mOrderId;
    private ProgressBar mProgressBar;
    /**
     * Must match the check in onActivityResult, or drop-in results are ignored.
     */
    private int REQUEST_CODE = 1234987;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_buy);
        mListView = (ListView) findViewById(R.id.ticketlist);
        mProgressBar = (ProgressBar)findViewById(R.id.loader);
        mBuyButton = (CustomButton)findViewById(R.id.buy);
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getToken();
            }
        });

        // A missing extra gives 0, which closes the activity further down.
        mMuseumId = getIntent().getIntExtra("MuseumId", 0);

        // The adapter is built before the museum id check, so even a finishing activity has a list
        // and a button state.
        try {
            JSONArray array = getData();
            mTicketTypesAdapter = new TicketTypesAdapter(TicketBuyActivity.this,array);
            mListView.setAdapter(mTicketTypesAdapter);
            mTicketTypesAdapter.setOnQuantityChangedListener(this) ;
            // Every quantity starts at 0, so this first call leaves the buy button disabled.
            this.onQuantityChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(mMuseumId == 0){
            finish();
        }else{
            setActionBar();
            // Any restored language is applied and the order id recovered before
            // Core.resetLanguage runs.
            if(savedInstanceState != null)
            {
                String language = savedInstanceState.getString("Language");
                Core.setLanguage(language, getBaseContext());
                mOrderId = savedInstanceState.getInt("OrderId");
            }
            Core.resetLanguage(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putString("Language", Core.getLanguage(getApplicationContext()));
        savedInstanceState.putInt("OrderId", mOrderId);
    }

    /**
     * Builds the two ticket types with fixed ids 1 and 2, prices 4.00 and 2.00, and quantity 0. It
     * also serves as the reset after a purchase.
     */
    private JSONArray getData() throws Exception{

        JSONArray array = new JSONArray();
        JSONObject object = null;

        object = new JSONObject();
        object.put("Id",1);
        object.put("Name","Paprastas");
        object.put("Price",4.00d);
        object.put("Quantity",0);
        array.put(object);

        object = new JSONObject();
        object.put("Id",2);
        object.put("Name","Vaikiškas");
        object.put("Price",2.00d);
        object.put("Quantity",0);
        array.put(object);

        return  array;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result is not OK, for example a cancelled drop-in, nothing is posted.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentMethodNonce nonce = data.getParcelableExtra(
                        "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                // Send the nonce to your server.
                String strNonce = nonce.getNonce();
                postNonceToServer(strNonce);
            }
        }
        // Runs for every result, cancelled or not, so the button is enabled again when the basket
        // is not empty.
        onQuantityChanged();
    }

    /**
     * Sends the nonce with the phone id, museum id and the order id from getToken. The callback
     * stores each returned ticket, hides the loader and shows a success dialog.
     */
    void postNonceToServer(String nonce) {
        mProgressBar.setVisibility(View.VISIBLE);
        try{
            EnfoGuideApi api = Core.getApi();
            String clientId = DataManager.getPhoneId(getApplicationContext());

            RunnableWithJSONObjectResult runnable = new RunnableWithJSONObjectResult() {
                @Override
                public void run(JSONObject result) {
                    try{
                         // If the response has no Tickets array, storing, the dialog and the reset
                         // are all skipped, and an error shows instead.
                         JSONArray array = result.getJSONArray("Tickets");
                         for (int i=0; i < array.length(); i++){
                             JSONObject object = array.getJSONObject(i);
                             DataManager.addTicket(TicketBuyActivity.this, object);
                         }
                         mProgressBar.setVisibility(View.GONE);
                         new AlertDialog.Builder(TicketBuyActivity.this)
                                 .setTitle(R.string.buy_ticket_success)
                                 .setMessage(R.string.buy_ticket_success_message)
                                 .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int which) {

                                     }
                                 })
                                 .show();
                         // Rebuilds the list with all quantities at 0, so the next purchase starts
                         // from an empty basket.
                         mTicketTypesAdapter.setData(getData());
                    }catch (Exception e){
                        e.printStackTrace();
                        mProgressBar.setVisibility(View.GONE);
                        Common.showErrorMessage(TicketBuyActivity.this, R.string.error);
                    }
                }
            };

            // If this call throws, the loader stays visible and no error is shown.
            api.processPayment(clientId, mMuseumId, mOrderId, nonce, runnable);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getToken(){
        mProgressBar.setVisibility(View.VISIBLE);
        // Enabled again when the drop-in returns or the token fails, so one tap starts one order.
        mBuyButton.setEnabled(false);
        EnfoGuideApi api = Core.getApi();

        RunnableWithJSONObjectResult runnable = new RunnableWithJSONObjectResult() {
            @Override
            public void run(JSONObject result) {
                mProgressBar.setVisibility(View.GONE);
                try {
                    String token = result.getString("Token");
                    String amount = result.getString("Amount");
                    // getInt throws if OrderId is missing, so the drop-in does not open and the
                    // catch re-enables the button.
                    mOrderId = result.getInt("OrderId");

                    // The amount comes from the server as a string, not from the local prices.
                    PaymentRequest paymentRequest = new PaymentRequest().clientToken(token).amount(amount);
                    Intent intent = paymentRequest.getIntent(TicketBuyActivity.this);
                    startActivityForResult(intent, REQUEST_CODE);

                }catch (Exception e){
                    e.printStackTrace();
                    onQuantityChanged();
                }
            }
        };

        try {
            // Round-tripping through toString gives an independent copy, so removing names does
            // not change the rows the adapter shows. For example,
            // {"Id":1,"Name":…,"Price":4.0,"Quantity":2} is sent as
            // {"Id":1,"Price":4.0,"Quantity":2}.
            JSONArray array = new JSONArray(mTicketTypesAdapter.getData().toString());
            for (int i=0; i < array.length(); i++){
                JSONObject object = array.getJSONObject(i);
                object.remove("Name");
            }
            api.getPaymentToken(mMuseumId, DataManager.getPhoneId(this), array, runnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sums Quantity over all rows. For example, 2 of id 1 plus 1 of id 2 gives 3. Any row without
     * a readable Quantity makes the whole result 0.
     */
    private int getQuantity(){
        int quantity = 0;
        try {
            JSONArray array = mTicketTypesAdapter.getData();
            int total = 0;
            for (int i=0; i < array.length(); i++){
                total += array.getJSONObject(i).getInt("Quantity");
            }
            quantity = total;
        }catch (Exception e){
            e.printStackTrace();
            quantity = 0;
        }
        return  quantity;
    }

    @Override
    public void onQuantityChanged() {
        try{
            int quantity = getQuantity();
            // A zero total disables buying, which blocks token requests for an empty order.
            mBuyButton.setEnabled(quantity > 0);
        }catch (Exception e){
            e.printStackTrace();
        }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tickets_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if (item != null) {
            switch (item.getItemId()) {

                // Opens the stored tickets list. Every item, handled or not, reports true.
                case R.id.menu_item_ticket:
                    Intent i = new Intent(this, TicketListActivity.class);
                    startActivity(i);
                    break;
            }
        }

        return  true;
    }

}
