/*
 * Shows a JSONArray of ticket types, each a JSONObject with Name, Price and Quantity, as rows of
 * name, price, -, quantity and +. Clicks change Quantity inside the very JSONObject held in Data,
 * so the array from getData carries the chosen counts. Rows are rebuilt on every getView, and each
 * change redraws the list and calls the listener.
 */
package lt.lannenex.enfoguidebase.enfoguide.Adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;


import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomButton;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnQuantityChangeListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ticket types with a quantity picker each. The - and + buttons change Quantity in the adapter's
 * own data and tell the listener. Rows are built in code.
 */
public class TicketTypesAdapter extends BaseAdapter {

    private Activity Context;
    private JSONArray Data;
    /**
     * May stay null; changes are then only shown.
     */
    private OnQuantityChangeListener mListener;

    public TicketTypesAdapter(Activity context, JSONArray data) {
        this.Context = context;
        this.Data = data;
    }

    public void setOnQuantityChangedListener(OnQuantityChangeListener listener) {
        mListener = listener;
    }

    public JSONArray getData() {
        return Data;
    }

    public void setData(JSONArray data) {
        this.Data = data;
        this.notifyDataSetChanged();
        // New data brings new quantities.
        if (mListener != null) {
            mListener.onQuantityChanged();
        }
    }

    @Override
    public int getCount() {
        // A null array counts as empty.
        return Data == null ? 0 : Data.length();
    }

    @Override
    public Object getItem(int position) {
        // Stays null when the position has no JSONObject, since the exception is dropped.
        JSONObject type = null;

        try {
            type = Data.getJSONObject(position);
        } catch (Exception e) { }

        return type;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not ticket type ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is made on every call and convertView is not reused, so each row's listeners
        // capture the JSONObject of its own position.
        LinearLayout rowView = new LinearLayout(Context);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setGravity(Gravity.CENTER_VERTICAL);

        try {
            // Final so both click listeners capture this object; their changes land in Data
            // itself.
            final JSONObject type = Data.getJSONObject(position);

            CustomTextView name = new CustomTextView(Context);
            name.setText(type.getString("Name"));
            // Width 0 with weight 1 lets the name take the space left after price, buttons and
            // quantity.
            rowView.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            CustomTextView price = new CustomTextView(Context);
            // Two decimals in the default locale, e.g. 4.5 gives "4.50" or "4,50".
            price.setText(String.format("%.2f", type.getDouble("Price")));
            rowView.addView(price);

            CustomButton minus = new CustomButton(Context);
            minus.setText("-");
            rowView.addView(minus);

            CustomTextView quantity = new CustomTextView(Context);
            // A missing Quantity throws here, leaving a row with only name, price and minus and no
            // listeners.
            quantity.setText(String.valueOf(type.getInt("Quantity")));
            quantity.setGravity(Gravity.CENTER);
            rowView.addView(quantity);

            CustomButton plus = new CustomButton(Context);
            plus.setText("+");
            rowView.addView(plus);

            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Never goes below 0.
                    changeQuantity(type, type.optInt("Quantity") > 0 ? -1 : 0);
                }
            });
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No upper bound is applied.
                    changeQuantity(type, 1);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rowView;
    }

    /**
     * Adds change to Quantity, e.g. 2 with -1 gives 1; at 0 the minus button passes 0, so the
     * value stays 0 but the list still redraws and the listener still fires.
     */
    private void changeQuantity(JSONObject type, int change) {
        try {
            // A missing Quantity throws, so nothing is redrawn and the listener is not called.
            type.put("Quantity", type.getInt("Quantity") + change);
            this.notifyDataSetChanged();
            if (mListener != null) {
                mListener.onQuantityChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
