/*
 * Downloads museum content described by a DownloadDataRequest in the background. It fetches an
 * optional map zip, then media files into a shared tmp directory, then an optional offline tile
 * zip, and finally moves everything in tmp into the current museum's folder. setRequest must be
 * called before execute, because every phase reads _request. The spinner dialog is created only
 * when there are downloads. The background outcome reaches the UI thread only through _exception,
 * which decides whether the after or the error callback runs.
 */
package lt.lannenex.enfoguidebase.enfoguide.Helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Common;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.Models.DownloadDataRequest;
import lt.lannenex.enfoguidebase.enfoguide.api.EnfoGuideApi;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

public class DownloadDataAsyncTask extends AsyncTask<Void, Integer, Void>
{
    private DownloadDataRequest _request;
    /**
     * Set only by the outer catch in doInBackground and read in onPostExecute to choose the
     * callback.
     */
    private Exception _exception;
    private ProgressDialog _progressDialog;

    public void setRequest(DownloadDataRequest request)
    {
        _request = request;
    }

    @Override
    protected void onPreExecute()
    {
        if (_request.getUpdateDataModel().hasDownloads()) {
            Resources res = _request.getContext().getResources();
            _progressDialog = new ProgressDialog( _request.getContext());
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setMessage(res.getString(R.string.loading_message));
            _progressDialog.setIndeterminate(true);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Null when there was nothing to download, because onPreExecute creates the dialog only in
        // that case.
        if (_progressDialog != null)
            _progressDialog.dismiss();

        // after runs only on success, while a failure shows the error message and then runs the
        // optional error callback.
        if (_exception == null && _request.getAfter() != null)
            _request.getAfter().run();
        if (_exception != null){
            Common.showErrorMessage( _request.getContext(), R.string.error);
            _exception.printStackTrace();
            if (_request.getError() != null){
                _request.getError().run();
            }
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = _request.getContext();
        EnfoGuideApi api = Core.getApi();

        try {
            int museumId = DataManager.getCurrentMuseumId(context);

            // With nothing to download, any files already waiting in tmp are still moved into the
            // museum folder.
            if (!_request.getUpdateDataModel().hasDownloads()) {
                moveFilesFromTmp(_request.getContext(), museumId);
            } else {
                // Map failures are caught and printed here, so media downloads still run and
                // _exception stays unset.
                try {
                    int mapId = _request.getUpdateDataModel().getDownloadMapId();
                    if (mapId != 0) {
                        String mapSavePath = Core.getFilePath(context, museumId, "Map/map.zip");
                        // mkdir creates only the last directory level, so the parent folders must
                        // already exist.
                        File mapSaveDir = new File(new File(mapSavePath).getParent());
                        if (!mapSaveDir.exists())
                            mapSaveDir.mkdir();

                        api.getMapZip(mapId, mapSavePath);
                        DataManager.unzip(new File(mapSavePath), mapSaveDir);
                        DataManager.writeFakeFile(new File(mapSavePath));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ArrayList<MediaModel> files = _request.getUpdateDataModel().getDownloadItems();
                File tmpBaseDir = new File(Core.getFilePath(context, "tmp"));
                for (MediaModel model : files) {
                    String mediaSavePath = Core.getFilePath(context, "tmp/" + model.GetFileName());
                    // Skips names that resolve outside tmp, for example "../x". An exception from
                    // getMediaFromUrl is not caught locally, so it stops the remaining downloads,
                    // skips the final move and sets _exception.
                    if (!isInsideDir(tmpBaseDir, new File(mediaSavePath)))
                        continue;
                    api.getMediaFromUrl(model.getUrl(), mediaSavePath);
                }

                try {
                    MediaModel tileModel = _request.getUpdateDataModel().getDownloadTiles();
                    if(_request.getUpdateDataModel().isDownloadOffline() && tileModel != null && tileModel.HasMedia())
                    {
                        String tilesSavePath = Core.getFilePath(context, museumId, "OfflineMap/" + tileModel.GetFileName());
                        File tilesBaseDir = new File(Core.getFilePath(context, museumId, "OfflineMap"));
                        // A tile name that escapes OfflineMap throws here, and the surrounding
                        // catch drops only the tile step.
                        if (!isInsideDir(tilesBaseDir, new File(tilesSavePath)))
                            throw new IOException("Invalid tile file name: " + tileModel.GetFileName());
                        File tilesSaveDir = new File(new File(tilesSavePath).getParent());
                        if (!tilesSaveDir.exists())
                            tilesSaveDir.mkdir();

                        api.getMediaFromUrl(tileModel.getUrl(), tilesSavePath);
                        DataManager.unzip(new File(tilesSavePath), tilesSaveDir);
                        DataManager.writeFakeFile(new File(tilesSavePath));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                moveFilesFromTmp( context, museumId );
            }
        } catch (Exception e) {
            _exception = e;
        }
        return null;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String basePath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator rejects a sibling that shares the prefix, such as "/a/tmp2"
        // against base "/a/tmp", and also rejects the base directory itself.
        return filePath.startsWith(basePath + File.separator);
    }

    private void moveFilesFromTmp( Context context, int museumId )
    {
        File tmpDir  = new File(Core.getFilePath(context, "tmp"));
        File[] files = tmpDir.listFiles();
        // Each entry keeps its name and moves to the top level of the museum folder.
        for (File file : files)
            file.renameTo(new File(Core.getFilePath(context, museumId, file.getName())));

        // File.delete removes a directory only when it is empty, so tmp stays if any rename
        // failed.
        tmpDir.delete();
    }
}
