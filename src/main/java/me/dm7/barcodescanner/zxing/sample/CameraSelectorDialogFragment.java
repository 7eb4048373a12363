/*
 * Builds a single-choice dialog with one row per camera the device reports, each labelled by the
 * way it faces. When OK is tapped, the chosen id goes to the host activity. The starting id
 * travels in the fragment arguments under "cameraId", and the current pick lives in mCameraId.
 * Cancel reports nothing.
 */
package me.dm7.barcodescanner.zxing.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lists the device's cameras by the way they face, the given one checked. OK hands the chosen
 * camera id to the host activity, which implements CameraSelectorDialogListener.
 */
public class CameraSelectorDialogFragment extends DialogFragment {

    public interface CameraSelectorDialogListener {
        public void onCameraSelected(int cameraId);
    }

    /**
     * Rows follow camera ids 0 to count-1, so the picked row index is also the camera id.
     */
    private int mCameraId;

    public static CameraSelectorDialogFragment newInstance(int cameraId) {
        CameraSelectorDialogFragment fragment = new CameraSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("cameraId", cameraId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id is read from the arguments, which the framework keeps when it rebuilds the
        // fragment.
        mCameraId = getArguments().getInt("cameraId");
        int numberOfCameras = Camera.getNumberOfCameras();
        String[] cameraNames = new String[numberOfCameras];
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // Two cameras facing the same way get the same label and are told apart only by their
            // row position.
            cameraNames[i] = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Back";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(cameraNames, mCameraId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCameraId = which;
            }
        });
        // The host activity must implement CameraSelectorDialogListener, or the cast throws
        // ClassCastException when OK is tapped.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((CameraSelectorDialogListener) getActivity()).onCameraSelected(mCameraId);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
