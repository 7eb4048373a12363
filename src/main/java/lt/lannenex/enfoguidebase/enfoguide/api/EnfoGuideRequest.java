package lt.lannenex.enfoguidebase.enfoguide.api;

import android.media.MediaPlayer;

import org.json.JSONObject;

/**
 * Describes one API call: a relative path with an optional JSON body, parsed from a "path|json"
 * string, plus the callbacks to run on completion.
 */
public class EnfoGuideRequest {

    /* Data members */
    private boolean Valid;
    private String Url;
    private JSONObject RequestData;
    private MediaPlayer MediaPlayer;
    private String SaveTo;
    private RunnableWithJSONObjectResult DoneJsonObject;
    private RunnableWithJSONArrayResult Done;
    private RunnableWithException Error;
    private Runnable After;
    private String RootUrl;
    private String Method;

    /* Constructors */
    public EnfoGuideRequest(String request, RunnableWithJSONObjectResult done) {
        this(request);
        DoneJsonObject = done;
    }

    public EnfoGuideRequest(String request) {
        this(request, (RunnableWithJSONArrayResult)null, (RunnableWithException)null);
    }

    public EnfoGuideRequest(String request, String saveTo) {
        this(request, saveTo, null);
    }

    public EnfoGuideRequest(String request, String saveTo, MediaPlayer player) {
        this(request, (RunnableWithJSONArrayResult)null, (RunnableWithException)null);
        MediaPlayer = player;
        SaveTo = saveTo;
    }

    public EnfoGuideRequest(String request, RunnableWithJSONArrayResult done) {
        this(request, done, null);
    }


    /**
     * The request string is "path" or "path|json", and it must not be null. Everything after the
     * first "|" is parsed as JSON, so the JSON may hold "|" too. A JSON parse failure marks the
     * request invalid.
     */
    public EnfoGuideRequest(
            String request,
            RunnableWithJSONArrayResult done,
            RunnableWithException error
    ) {

        Done = done;
        Error = error;
        String[] arr = request.split("\\|", 2);

        // With the limit, split always gives at least one part; a request of nothing but "|"
        // characters is marked invalid by the JSON parse below.
        if (arr.length == 0)
            return;

        Valid = true;
        Url = arr[0];

        if (arr.length == 2) {
            try {
                RequestData = new JSONObject(arr[1]);
            } catch (Exception e) {
                e.printStackTrace();
                Valid = false;
            }
        }
    }

    /* Getters & setters */
    public RunnableWithJSONArrayResult getDone() {
        return Done;
    }

    public RunnableWithException getError() {
        return Error;
    }

    public MediaPlayer getMediaPlayer() {
        return MediaPlayer;
    }

    public JSONObject getRequestData() {
        return RequestData;
    }

    public String getSaveTo() {
        return SaveTo;
    }

    /**
     * setRootUrl must be called first. Root "base" and path "Items" give "base/Items".
     */
    public String getUrl() {
        return String.format("%s/%s", RootUrl, Url);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isValid() {
        return Valid;
    }

    public void setRootUrl(String rootUrl) {
        RootUrl = rootUrl;
    }

    public void setAfter(Runnable after) {
        After = after;
    }

    public Runnable getAfter() {
        return After;
    }

    public void setError(RunnableWithException error) {
        Error = error;
    }

    public RunnableWithJSONObjectResult getDoneJsonObject() {
        return DoneJsonObject;
    }

    public void setMethod(String method) {
        Method = method;
    }

    public String getMethod() {
        // An unset method means GET.
        return this.Method == null ? "GET" : this.Method;
    }
}
