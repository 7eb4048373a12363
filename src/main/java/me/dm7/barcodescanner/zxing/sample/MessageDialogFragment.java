/*
 * Shows an alert whose title and message come from the fragment arguments, and tells the host
 * activity when OK is tapped. The fragment passes itself, so the host can tell which dialog
 * answered. There is no Cancel button, and closing the dialog any other way reports nothing.
 */
package me.dm7.barcodescanner.zxing.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a title and a message. OK is handed to the host activity, which implements
 * MessageDialogListener.
 */
public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * Title and message are stored in the arguments, so they are there again when the framework
     * rebuilds the fragment.
     */
    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(getArguments().getString("message"));
        // The host activity must implement MessageDialogListener, or the cast throws
        // ClassCastException when OK is tapped.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((MessageDialogListener) getActivity()).onDialogPositiveClick(MessageDialogFragment.this);
            }
        });
        return builder.create();
    }
}
