/*
 * Works out which museum media must be fetched by downloading fresh museum and exhibition data and
 * comparing it against the copies already stored on the device. The task runs in AsyncTask order:
 * onPreExecute shows a blocking spinner on the UI thread, doInBackground downloads and compares on
 * a worker thread and fills an UpdateDataModel, and onPostExecute stores that model on the shared
 * request. onPostExecute then either asks the user about the larger offline media or goes straight
 * to handing the same request to DownloadDataAsyncTask. setRequest must be called before execute,
 * because every phase reads the request's context. When a download fails but a stored copy exists,
 * the stored copy is used and the app is marked offline. Other failures are kept in _exception
 * rather than thrown.
 */
package lt.lannenex.enfoguidebase.enfoguide.Helpers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.File;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Common;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.Models.DownloadDataRequest;
import lt.lannenex.enfoguidebase.enfoguide.Models.MapModel;
import lt.lannenex.enfoguidebase.enfoguide.Models.UpdateDataModel;
import lt.lannenex.enfoguidebase.enfoguide.api.EnfoGuideApi;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no input and delivers an UpdateDataModel to onPostExecute, which runs on the UI thread
 * after doInBackground returns.
 */
public class DownloadMuseumAsyncTask extends AsyncTask<Void, Integer, UpdateDataModel> {

    /**
     * Stays null until setRequest is called, so executing the task without it fails at the first
     * getContext call. The same request object is later given to DownloadDataAsyncTask, carrying
     * the update model with it.
     */
    private DownloadDataRequest _request;
    /**
     * Written only by the outer catch in doInBackground and read in onPostExecute, where it
     * decides between showing the error and continuing the download chain.
     */
    private Exception _exception;

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it stays visible for the whole
     * background phase.
     */
    private ProgressDialog _progressDialog;

    /**
     * Must run before execute; onPreExecute dereferences the request immediately.
     */
    public void setRequest(DownloadDataRequest request){
        _request = request;
    }

    @Override
    protected void onPreExecute(){
        Resources resources = _request.getContext().getResources();

        // The dialog is built on the request's context, so that context has to be one that can
        // show a dialog window.
        _progressDialog = new ProgressDialog(_request.getContext());
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setMessage(resources.getString(R.string.loading_message));
        _progressDialog.setIndeterminate(true);
        // Touches outside the dialog do not close it, which keeps the spinner up until
        // onPostExecute dismisses it.
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.show();
    }

    @Override
    protected void onPostExecute(final UpdateDataModel result){

        // The model is stored even when the background phase failed, but in that case no further
        // task reads it because the error branch stops the chain.
        _request.setUpdateDataModel(result);

        // Dismissed before branching, so the spinner goes away on both success and failure.
        _progressDialog.dismiss();

        // On failure the user only sees a generic error and no DownloadDataAsyncTask is started.
        if(_exception != null){
            Common.showErrorMessage(_request.getContext(), R.string.error);

            _exception.printStackTrace();
        }else
        {

            // The user is asked only when the model reports offline downloads; otherwise offline
            // data is enabled silently in the else branch.
            if(result.hasOfflineDownloads()){

                AlertDialog.Builder builder = new AlertDialog.Builder(_request.getContext());
                Resources resources = _request.getContext().getResources();

                // isUpdate is set in doInBackground when an older audio, video or gallery file
                // already exists locally, which selects the update wording. The chosen string is a
                // format pattern that receives the download size.
                String text = result.isUpdate() ? resources.getString(R.string.download_update) : resources.getString(R.string.download_offline);

                builder.setMessage(String.format(text, result.getDownloadSize()));
                // Yes turns offline downloads on and then continues with the same request.
                builder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        result.setDownloadOfflineData(true);

                        downloadData();
                    }
                });
                // No leaves the offline flag untouched, but the download task still runs so the
                // non-offline media are fetched anyway.
                builder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        downloadData();
                    }
                });

                builder.show();

            }else
            {
                // With nothing optional to download there is nothing to ask, so the flag is set
                // and the chain continues.
                result.setDownloadOfflineData(true);

                downloadData();
            }

        }
    }

    /**
     * Builds a new task each time because an AsyncTask instance can be executed only once. It is
     * called from UI-thread code (onPostExecute or a dialog click), which is where execute must be
     * invoked.
     */
    private void downloadData(){
        DownloadDataAsyncTask downloadDataAsyncTask = new DownloadDataAsyncTask();
        downloadDataAsyncTask.setRequest(_request);
        downloadDataAsyncTask.execute();
    }

    @Override
    protected UpdateDataModel doInBackground(Void... params) {

        // Collects every media item found to be new, changed or missing. It is returned even when
        // an exception stopped the scan part way through.
        UpdateDataModel updateDataModel = new UpdateDataModel();
        Context context = _request.getContext();

        // Clears the offline flag at the start; only the two cache fallbacks below set it back to
        // true.
        DataManager.setOffline(context, false);

        EnfoGuideApi enfoGuideApi = Core.getApi();

        JSONObject currentMuseumJSON;
        JSONArray currentExhibitions;
        JSONArray currentNews;

        try{

            // A tmp folder receives the fresh downloads so the live files stay untouched while
            // they are compared against the new data.
            int museumId = DataManager.getCurrentMuseumId(context);
            String tmpFolder = Core.getFilePath(context, "tmp");
            File tmpDirectory = new File(tmpFolder);

            if(tmpDirectory.exists())
                tmpDirectory.delete();

            tmpDirectory.mkdir();

            //create folders
            String museumPath = Core.getFilePath(context, museumId, DataManager.MUSEUMCONFIGFILENAME);
            File museumFile = new File(museumPath);
            String museumPathParent = museumFile.getParent();

            File museumPathParentFile = new File(museumPathParent);
            if(!museumPathParentFile.exists())
                museumPathParentFile.mkdir();

            // Snapshot of the stored museum taken before any download; it is the baseline for
            // every comparison below and may be null on first run.
            currentMuseumJSON = DataManager.getCurrentMuseum(context);
            currentNews = null;

            if(currentMuseumJSON != null)
                if(!Common.isNull(currentMuseumJSON, "News"))
                    currentNews = new JSONArray(currentMuseumJSON.getString("News"));


            //Museum data
            JSONObject museumJSON;

            try{

                // Downloaded into tmp rather than over the stored config, so currentMuseumJSON
                // still reflects what is on disk.
                enfoGuideApi.getMuseum(museumId, Core.getFilePath(context, "tmp/" + DataManager.MUSEUMCONFIGFILENAME));

                museumJSON = DataManager.getCurrentMuseumTmp(context);

            }catch (Exception ex){
                ex.printStackTrace();

                // A failed download is fatal only when there is no stored copy to fall back on.
                // Otherwise the stored data stands in and the app is marked offline.
                if(currentMuseumJSON == null)
                    throw new Exception("Error downloading museum data");

                museumJSON = currentMuseumJSON;

                DataManager.setOffline(context, true);
            }

            //check news images
            if(museumJSON.has("News") && !museumJSON.isNull("News") && !museumJSON.getString("News").equals("null")){

                JSONArray news = new JSONArray(museumJSON.getString("News"));

                int count = news.length();
                // Example: a new image with Id 5 and Version 2 against a stored image with Id 5
                // and Version 1 is queued. With equal versions it is queued only if its file is
                // missing. With no stored match, found stays false and it is queued.
                for(int j=0; j < count; j++){
                    JSONObject newsJSON = news.getJSONObject(j);

                    if(newsJSON.has("Image") && !newsJSON.isNull("Image")){
                        MediaModel newsImageModel = new MediaModel(newsJSON.getJSONObject("Image"));

                        if(!newsImageModel.HasMedia())
                            continue;

                        boolean found = false;

                        if(currentNews != null) {

                            for (int i = 0; i < currentNews.length(); i++) {
                                JSONObject currentNewsJSON = currentNews.getJSONObject(i);

                                if (currentNewsJSON.has("Image") && !currentNewsJSON.isNull("Image")) {
                                    MediaModel currentMediaModel = new MediaModel(currentNewsJSON.getJSONObject("Image"));

                                    if (currentMediaModel.Id == newsImageModel.Id) {

                                        if (currentMediaModel.Version != newsImageModel.Version) {
                                            updateDataModel.AddMediaModel(newsImageModel);
                                        } else {
                                            File newsFile = new File(Core.getFilePath(context, museumId, currentMediaModel.GetFileName()));

                                            if (!newsFile.exists())
                                                updateDataModel.AddMediaModel(newsImageModel);
                                        }

                                        found = true;
                                    }
                                }
                            }
                        }

                        if(!found){
                            updateDataModel.AddMediaModel(newsImageModel);
                        }
                    }
                }
            }

            // Map checks sit in their own try, so a malformed map entry is only logged and does
            // not stop the exhibition scan.
            try {

                if (!Common.isNull(museumJSON, "Map")) {
                    MapModel mapModel = new MapModel(museumJSON.getJSONObject("Map"));

                    if (mapModel.getMapPhoto().HasMedia()) {
                        boolean download = false;

                        MapModel currentMapModel = null;

                        if (currentMuseumJSON != null)
                            if (!Common.isNull(currentMuseumJSON, "Map"))
                                currentMapModel = new MapModel(currentMuseumJSON.getJSONObject("Map"));

                        // The map photo is downloaded when there is no baseline map, the photo Id
                        // differs, or the map's own Version differs. Unlike the tiles below, the
                        // existence of the local file is not checked.
                        if (currentMuseumJSON == null || currentMapModel == null || (currentMapModel.getMapPhoto().Id != mapModel.getMapPhoto().Id) || (currentMapModel.Version != mapModel.Version))
                            download = true;

                        if (download) {
                            updateDataModel.setDownloadMap(mapModel.getMapPhoto().Id, mapModel.Size);
                        }
                    }
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }

            //offline map
            try {

                if (!Common.isNull(museumJSON, "OfflineMap")) {
                    MediaModel tilesMediaModel = new MediaModel(museumJSON.getJSONObject("OfflineMap"));

                    if (tilesMediaModel.HasMedia()) {
                        boolean download = false;

                        MediaModel currentTilesModel = null;
                        if (currentMuseumJSON != null)
                            if (!Common.isNull(currentMuseumJSON, "OfflineMap"))
                                currentTilesModel = new MediaModel(currentMuseumJSON.getJSONObject("OfflineMap"));

                        File downloadTilesFile = new File(Core.getFilePath(context, museumId, "OfflineMap" + "/" + tilesMediaModel.GetFileName()));

                        if (currentTilesModel == null || !currentTilesModel.HasMedia() || currentTilesModel.Id != tilesMediaModel.Id || currentTilesModel.Version != tilesMediaModel.Version || !downloadTilesFile.exists())
                            download = true;

                        if (download) {
                            updateDataModel.setDownloadTilesModel(tilesMediaModel);
                        }
                    }
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }



            //Exhibitions data
            currentExhibitions = null;

            // If stored exhibitions cannot be read, the baseline stays null and every exhibition's
            // media is treated as new.
            try{
                currentExhibitions = DataManager.getExhibitions(context);
            }catch (Exception ex){
                ex.printStackTrace();
            }


            JSONArray exhibitions;

            try{

                // Same fallback pattern as the museum data: the download goes to tmp, and on
                // failure the stored list is used or the whole task fails when none exists.
                enfoGuideApi.getExhibitions(museumId, Core.getFilePath(context, "tmp/" + DataManager.EXHIBITIONSFILENAME));

                exhibitions = DataManager.getExhibitionsTmp(context);

            }catch (Exception ex){
                ex.printStackTrace();

                if(currentExhibitions == null)
                    throw new Exception("Error downloading exhibitions");

                exhibitions = currentExhibitions;

                DataManager.setOffline(context, true);
            }


            //Exhibitions media
            for(int i=0; i < exhibitions.length(); i++) {

                JSONObject JSONExhibition = exhibitions.getJSONObject(i);

                boolean download;

                int id = JSONExhibition.getInt("Id");
                JSONObject currentExhibition = null;

                if(currentExhibitions != null) {
                    for (int j = 0; j < currentExhibitions.length(); j++){
                        JSONObject exhibition = currentExhibitions.getJSONObject(j);
                        if (exhibition.getInt("Id") == id) {
                            currentExhibition = exhibition;
                            break;
                        }
                    }
                }

                // Photo rule: download when there is no stored exhibition, no stored photo, a
                // different Id, a different Version, or a missing local file. Example: same Id and
                // Version with the file present means nothing is queued.
                if (JSONExhibition.has("Photo") && !JSONExhibition.isNull("Photo")) {
                    MediaModel photo = new MediaModel(JSONExhibition.getJSONObject("Photo"));
                    if(photo.HasMedia()) {

                        download = false;
                        File photoFile = new File(Core.getFilePath(context, museumId, photo.GetFileName()));

                        //Check if data exists already, if not - download
                        if (currentExhibition == null) {
                            download = true;
                        } else {
                            if (!currentExhibition.has("Photo") || currentExhibition.isNull("Photo")) {
                                download = true;
                            } else {
                                MediaModel currentMedia = new MediaModel(currentExhibition.getJSONObject("Photo"));

                                if (currentMedia.Id != photo.Id)
                                    download = true;
                                else if(currentMedia.Version != photo.Version || !photoFile.exists())
                                    download = true;
                            }
                        }

                        if (download)
                            updateDataModel.AddMediaModel(photo);
                    }
                }

                // Icons follow exactly the same rule as photos and also go to the regular media
                // list.
                if (JSONExhibition.has("Icon") && !JSONExhibition.isNull("Icon")) {
                    MediaModel icon = new MediaModel(JSONExhibition.getJSONObject("Icon"));
                    if(icon.HasMedia())
                    {
                        download = false;
                        File iconFile = new File(Core.getFilePath(context, museumId, icon.GetFileName()));

                        if (currentExhibition == null) {
                            download = true;
                        } else {
                            if (!currentExhibition.has("Icon") || currentExhibition.isNull("Icon")) {
                                download = true;
                            } else {
                                MediaModel currentMedia = new MediaModel(currentExhibition.getJSONObject("Icon"));

                                if(currentMedia.Id != icon.Id)
                                    download = true;
                                else if (currentMedia.Version != icon.Version || !iconFile.exists())
                                    download = true;
                            }
                        }

                        if (download)
                            updateDataModel.AddMediaModel(icon);
                    }
                }

                if(JSONExhibition.has("Audio") && !JSONExhibition.isNull("Audio")) {

                    // Audio is resolved through Core.getMultiMedia from a string value rather than
                    // parsed as a nested JSON object.
                    MediaModel audio = Core.getMultiMedia(context, JSONExhibition.getString("Audio"));
                    File audioFile = new File(Core.getFilePath(context, museumId, audio.GetFileName()));

                    if(audio.HasMedia()){
                        download = false;

                        if(currentExhibition == null){
                            download = true;
                        }else{

                            if(!currentExhibition.has("Audio") || currentExhibition.isNull("Audio")){
                                download = true;
                            }else {
                                MediaModel currentAudio = Core.getMultiMedia(context, currentExhibition.getString("Audio"));

                                File currentAudioFile = new File(Core.getFilePath(context, museumId, currentAudio.GetFileName()));

                                // An existing older audio file marks the result as an update,
                                // which only changes the prompt wording in onPostExecute.
                                if(currentAudioFile.exists())
                                    updateDataModel.setUpdate(true);

                                if(currentAudio.Id != audio.Id)
                                    download = true;
                                else if(currentAudio.Version != audio.Version || !audioFile.exists())
                                    download = true;
                            }
                        }

                        // Audio goes to the offline list, so it is fetched only when offline
                        // downloads are enabled.
                        if(download)
                            updateDataModel.AddOfflineMediaModel(audio);
                    }
                }

                if(!Common.isNull(JSONExhibition, "Video")){
                    // Video is stored as a JSON string, so it is parsed from getString before the
                    // model is built.
                    MediaModel video = new MediaModel(new JSONObject(JSONExhibition.getString("Video")));

                    if(video.HasMedia()){

                        download = false;

                        File videoFile = new File(Core.getFilePath(context, museumId, video.GetFileName()));

                        if(currentExhibition == null){
                            download = true;
                        }else{

                            if(Common.isNull(currentExhibition, "Video")){
                                download = true;
                            }else {
                                MediaModel currentMedia = new MediaModel(new JSONObject(currentExhibition.getString("Video")));

                                File currentVideoFile = new File(Core.getFilePath(context, museumId, currentMedia.GetFileName()));

                                if(currentVideoFile.exists())
                                    updateDataModel.setUpdate(true);

                                if(currentMedia.Id != video.Id)
                                    download = true;
                                else if(currentMedia.Version != video.Version || !videoFile.exists())
                                    download = true;
                            }
                        }

                        // Video uses the same Id, Version and file checks as audio and is also
                        // queued as offline media.
                        if(download)
                            updateDataModel.AddOfflineMediaModel(video);

                    }
                }

                // Each gallery item is matched by Id against the stored gallery. A match queues
                // the item if its Version changed or its file is missing, and no match queues it
                // unconditionally.
                if(!Common.isNull(JSONExhibition, "Gallery")){
                    JSONArray mediaList = new JSONArray(JSONExhibition.getString("Gallery"));

                    for(int j=0; j < mediaList.length(); j++){
                        JSONObject mediaJSON = mediaList.getJSONObject(j);
                        MediaModel mediaModel = new MediaModel(mediaJSON);

                        if(!mediaModel.HasMedia())
                            continue;

                        boolean found = false;

                        File galleryImageFile = new File(Core.getFilePath(context, museumId, mediaModel.GetFileName()));

                        if(!Common.isNull(currentExhibition, "Gallery")){
                            JSONArray currentMediaList = new JSONArray(currentExhibition.getString("Gallery"));

                            for(int m=0; m < currentMediaList.length(); m++){
                                JSONObject currentMediaJSON = currentMediaList.getJSONObject(m);
                                MediaModel currentMediaModel = new MediaModel(currentMediaJSON);

                                if(currentMediaModel.Id != mediaModel.Id)
                                    continue;

                                File currentImgFile = new File(Core.getFilePath(context, museumId, currentMediaModel.GetFileName()));

                                // As with audio and video, an existing old gallery image only
                                // flags the result as an update.
                                if(currentImgFile.exists())
                                    updateDataModel.setUpdate(true);

                                found = true;

                                if(currentMediaModel.Version != mediaModel.Version || !galleryImageFile.exists())
                                    updateDataModel.AddOfflineMediaModel(mediaModel);
                            }
                        }

                        if(!found)
                            updateDataModel.AddOfflineMediaModel(mediaModel);
                    }
                }
            }

            // Tours are required: getString throws when the key is missing, the outer catch
            // records the exception, and onPostExecute shows the error.
            JSONArray tours = new JSONArray(museumJSON.getString("Tours"));
            JSONArray currentTours;

            // A missing baseline or an absent or null Tours entry becomes an empty array, so every
            // tour photo then counts as new.
            if (currentMuseumJSON != null) {
                if (currentMuseumJSON.has("Tours") && !currentMuseumJSON.isNull("Tours")) {
                    currentTours = new JSONArray(currentMuseumJSON.getString("Tours"));
                } else
                    currentTours = new JSONArray();
            } else
                currentTours = new JSONArray();


            int nSize = tours.length();
            int nCurrentSize = currentTours.length();
            // Tour photos use the same new, changed or missing-file rule as exhibition photos and
            // are queued as regular media.
            for(int i = 0; i < nSize; i++) {

                JSONObject JSONTour = tours.getJSONObject(i);

                JSONObject currentTour = null;

                for(int j = 0; j < nCurrentSize; j++){
                    JSONObject currentTourTest = currentTours.getJSONObject(j);
                    if(currentTourTest.getInt("Id") == JSONTour.getInt("Id")){
                        currentTour = currentTourTest;
                        break;
                    }
                }

                if (JSONTour.has("Photo") && !JSONTour.isNull("Photo")) {
                    MediaModel photo = new MediaModel(JSONTour.getJSONObject("Photo"));
                    if (photo.HasMedia()) {

                        if (photo.HasMedia()) {

                            boolean download = false;

                            File photoFile = new File(Core.getFilePath(context, museumId, photo.GetFileName()));

                            if (currentTour == null) {
                                download = true;
                            } else {
                                if (!currentTour.has("Photo") || currentTour.isNull("Photo")) {
                                    download = true;
                                } else {
                                    MediaModel currentMedia = new MediaModel(currentTour.getJSONObject("Photo"));

                                    if (currentMedia.Id != photo.Id)
                                        download = true;
                                    else if (currentMedia.Version != photo.Version || !photoFile.exists())
                                        download = true;
                                }
                            }

                            if (download)
                                updateDataModel.AddMediaModel(photo);
                        }
                    }
                }
            }

        }catch (Exception ex){
            // Any uncaught failure in the scan is recorded rather than rethrown. The partly filled
            // model is still returned, and onPostExecute reports the error instead of continuing.
            ex.printStackTrace();
            _exception = ex;
        }

        return updateDataModel;
    }
}
