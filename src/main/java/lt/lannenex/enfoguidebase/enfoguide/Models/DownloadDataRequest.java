/*
 * Bundles what a data download needs: a context, a callback to run afterwards and an optional
 * error callback. An update model can be attached after construction and read back later.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

import android.content.Context;

public class DownloadDataRequest {
    private Context _context;
    private Runnable _after;
    private Runnable _onError;
    private UpdateDataModel _updateDataModel;

    public DownloadDataRequest(Context context, Runnable after, Runnable onError) {
        _context = context;
        _after = after;
        _onError = onError;
    }

    /**
     * With this constructor getError returns null, so a caller must check for null before running
     * it.
     */
    public DownloadDataRequest(Context context, Runnable after) {
        this(context, after, null);
    }

    public Context getContext() {
        return _context;
    }

    public Runnable getAfter() {
        return _after;
    }

    public Runnable getError() {
        return _onError;
    }

    public void setUpdateDataModel(UpdateDataModel updateDataModel) {
        _updateDataModel = updateDataModel;
    }

    public UpdateDataModel getUpdateDataModel() {
        return _updateDataModel;
    }

}
