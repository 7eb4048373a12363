/*
 * Builds a multi-choice dialog over every format in ZXingScannerView.ALL_FORMATS and hands the
 * checked positions back to the host activity on OK. The starting selection arrives as an integer
 * list in the arguments and is copied into mSelectedIndices when the dialog is built. Each tick or
 * untick edits that copy, and Cancel reports nothing.
 */
package me.dm7.barcodescanner.zxing.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Lists ZXingScannerView.ALL_FORMATS with a check box each. OK hands the indices of the checked
 * formats to the host activity, which implements FormatSelectorDialogListener.
 */
public class FormatSelectorDialogFragment extends DialogFragment {

    public interface FormatSelectorDialogListener {
        public void onFormatsSaved(ArrayList<Integer> selectedIndices);
    }

    /**
     * Holds positions in ALL_FORMATS, not the formats themselves. Its order is the order of the
     * clicks, not the order of the list.
     */
    private ArrayList<Integer> mSelectedIndices;

    /**
     * A null selection starts with nothing checked.
     */
    public static FormatSelectorDialogFragment newInstance(ArrayList<Integer> selectedIndices) {
        FormatSelectorDialogFragment fragment = new FormatSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("selectedIndices", selectedIndices == null ? new ArrayList<Integer>() : selectedIndices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Clicks edit this copy and not the list stored in the arguments, so a rebuilt dialog
        // starts again from the selection first given.
        mSelectedIndices = new ArrayList<Integer>(getArguments().getIntegerArrayList("selectedIndices"));
        String[] formats = new String[ZXingScannerView.ALL_FORMATS.size()];
        boolean[] checked = new boolean[formats.length];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = ZXingScannerView.ALL_FORMATS.get(i).toString();
            // For example, a selection of [0, 3] checks the first and fourth rows. An index past
            // the end of ALL_FORMATS checks nothing, but it stays in the list handed back on OK.
            checked[i] = mSelectedIndices.contains(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMultiChoiceItems(formats, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    mSelectedIndices.add(which);
                } else {
                    // Integer.valueOf makes this a remove by value; remove(which) with a plain int
                    // would remove by position instead.
                    mSelectedIndices.remove(Integer.valueOf(which));
                }
            }
        });
        // The host activity must implement FormatSelectorDialogListener, or the cast throws
        // ClassCastException when OK is tapped.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((FormatSelectorDialogListener) getActivity()).onFormatsSaved(mSelectedIndices);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
