/*
 * Entry point for the guide's server calls. It picks a root URL by environment, gets each call's
 * request string from a native function in the loaded library, wraps that string in an
 * EnfoGuideRequest, sets the root URL and hands the request to a download or task class. File
 * downloads run synchronously through DownloadAndSaveTo and throw to the caller. getMessage and
 * getMediaWhilePlay block on an AsyncTask through get(). getMuseums, getPaymentToken and
 * processPayment return at once and report through callbacks on the main thread. Each method that
 * builds a request sets the root URL before reading its URL.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.media.MediaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnfoGuideApi {
    private String RootUrl;

    /**
     * isProduction is a Boolean object, so passing null throws NullPointerException on unboxing.
     */
    public EnfoGuideApi(Boolean isProduction) {
        if (isProduction)
            RootUrl = "https://www.museum-api.example/umbraco/api";
        else
            RootUrl = "http://192.168.1.109:6687/umbraco/api";
    }

    static {
        // Loads the native library once, when the class is first initialized; the native methods
        // below throw UnsatisfiedLinkError if it did not load.
        System.loadLibrary("EnfoGuideApiShared");
    }

    /**
     * Always uses the JSONArray task, so it suits only replies that are arrays; it returns as soon
     * as the task is queued.
     */
    private void executeRequest(EnfoGuideRequest request) throws Exception {
        request.setRootUrl(RootUrl);
        ApiRequestJSONArrayTask servercall = new ApiRequestJSONArrayTask();
        servercall.execute(request);
    }

    /**
     * Each native method returns the string that the matching public method passes to an
     * EnfoGuideRequest constructor.
     */
    private native String DownloadMedia(int mediaId);

    private native String GetExhibitions(int museumId);

    private native String GetMapZip(int museumId);

    private native String GetMedia(int mediaId);

    private native String GetMuseum(int museumId);

    private native String GetMuseums(String search, String langauge);

    private native String GetMessage(int museumId, String hardwareId);

    private native String GetPaymentToken(int museumId, String hardwareId, String item);

    private native String ProcessPayment(int museumId, String hardwareId, int orderId, String nonce);

    public void getExhibitions(int museumId, String saveTo) throws Exception {
        EnfoGuideRequest request = new EnfoGuideRequest(GetExhibitions(museumId), saveTo);
        // An invalid request throws before any network work. Otherwise, request data, when
        // present, turns the download into a POST.
        if (request.isValid()) {
            request.setRootUrl(RootUrl);
            DownloadAndSaveTo downloadAndSaveTo = new DownloadAndSaveTo(request.getUrl(), saveTo, request.getRequestData());
            downloadAndSaveTo.run();
        } else {
            throw new Exception("Request not valid");
        }
    }

    public void getMapZip(int museumId, String saveTo) throws Exception {
        // No isValid check is made here, so the request is used as built.
        EnfoGuideRequest request = new EnfoGuideRequest(GetMapZip(museumId));
        request.setRootUrl(RootUrl);
        DownloadAndSaveTo downloadAndSaveTo = new DownloadAndSaveTo(request.getUrl(), saveTo, request.getRequestData());
        downloadAndSaveTo.run();
    }

    public JSONObject getMessage(int museumId, String hardwareId) throws Exception {
        EnfoGuideRequest request = new EnfoGuideRequest(GetMessage(museumId, hardwareId));
        request.setRootUrl(RootUrl);
        request.setMethod("POST");
        ApiRequestJSONObjectTask servercall = new ApiRequestJSONObjectTask();
        // get() blocks until the task ends. The result is null for an empty or "null" reply, and
        // also when the task caught an exception, because that exception stays inside the task.
        return servercall.execute(request).get();
    }

    public void getMedia(int mediaId, String saveTo) throws Exception {
        EnfoGuideRequest request = new EnfoGuideRequest(DownloadMedia(mediaId), saveTo);
        if (request.isValid()) {
            request.setRootUrl(RootUrl);
            DownloadAndSaveTo downloadAndSaveTo = new DownloadAndSaveTo(request.getUrl(), saveTo, request.getRequestData());
            downloadAndSaveTo.run();
        } else {
            throw new Exception("Request not valid");
        }
    }

    public void getMediaFromUrl(String url, String saveTo) throws Exception {
        // Replaces one fixed host string with another in the URL, then downloads with GET.
        url = url.replace("127.0.0.1", "192.168.1.109");
        DownloadAndSaveTo downloadAndSaveTo = new DownloadAndSaveTo(url, saveTo);
        downloadAndSaveTo.run();
    }

    public void getMuseum(int id, String pathToSave) throws Exception {
        EnfoGuideRequest request = new EnfoGuideRequest(GetMuseum(id), pathToSave);
        if (request.isValid()) {
            request.setRootUrl(RootUrl);
            // Request data is not passed here, so this download always uses GET.
            DownloadAndSaveTo downloadAndSaveTo = new DownloadAndSaveTo(request.getUrl(), pathToSave);
            downloadAndSaveTo.run();
        } else {
            throw new Exception("Request not valid");
        }
    }

    /**
     * Builds the URL only; nothing is downloaded.
     */
    public String getMediaUrl(int mediaId) {
        EnfoGuideRequest request = new EnfoGuideRequest(GetMedia(mediaId));
        request.setRootUrl(RootUrl);
        return request.getUrl();
    }

    public boolean getMediaWhilePlay(int mediaId, String saveTo, MediaPlayer mp) throws Exception {
        EnfoGuideRequest request = new EnfoGuideRequest(DownloadMedia(mediaId), saveTo, mp);
        if (request.isValid()) {
            request.setRootUrl(RootUrl);
            ApiRequestSaveToTask servercall = new ApiRequestSaveToTask();
            // Blocks until the POST reply has been saved, returning true on success and false if
            // the task caught an exception. The MediaPlayer is only passed into the request.
            return servercall.execute(request).get();
        } else {
            throw new Exception("Request not valid");
        }
    }

    /**
     * @param language language for museums
     * @param search   search museums (empty == all of them).
     * @param done     if OK, this one will be called with JSONArray as parameter
     * @param onError  set to null if you don't want error handling. On error this one will be called with the exception as parameter
     * @throws Exception if the request is not valid
     */
    public void getMuseums(String language, String search, RunnableWithJSONArrayResult done, RunnableWithException onError) throws Exception {
        // The arguments go to the native call with search first and language second, the reverse
        // of this method's parameter order.
        EnfoGuideRequest request = new EnfoGuideRequest(GetMuseums(search, language), done, onError);
        if (request.isValid()) {
            executeRequest(request);
        } else {
            throw new Exception("Request not valid");
        }
    }


    public void getPaymentToken(int museumId, String hardwareId, JSONArray data, RunnableWithJSONObjectResult done) {
        try {
            // data is serialized with toString as the item string. A null data throws
            // NullPointerException, which the catch only prints, so done is never called.
            EnfoGuideRequest request = new EnfoGuideRequest(GetPaymentToken(museumId, hardwareId, data.toString()), done);
            request.setRootUrl(RootUrl);
            request.setMethod("POST");
            ApiRequestJSONObjectTask servercall = new ApiRequestJSONObjectTask();
            servercall.execute(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void processPayment(String hardwareId, int museumId, int orderId, String nonce, RunnableWithJSONObjectResult done) {
        // Nothing is caught here, so an exception from building the request reaches the caller;
        // hardwareId comes before museumId in this signature but after it in the native call.
        EnfoGuideRequest request = new EnfoGuideRequest(ProcessPayment(museumId, hardwareId, orderId, nonce), done);
        request.setRootUrl(RootUrl);
        request.setMethod("POST");
        ApiRequestJSONObjectTask servercall = new ApiRequestJSONObjectTask();
        servercall.execute(request);
    }
}
