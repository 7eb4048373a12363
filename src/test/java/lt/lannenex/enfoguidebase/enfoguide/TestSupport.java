package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the API replacement of stubs/server and what the tests need around it.
 */
public class TestSupport {

    /**
     * Starts the API server (once) and points the JVM's HTTP and HTTPS proxies at it, trusting its
     * certificate, so the app's production root URL reaches it.
     */
    public static void useServer() {
        ApiServer server = ApiServer.start();
        try (InputStream in = new FileInputStream(server.getKeyStore())) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(in, ApiServer.KEYSTORE_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        useProxy(server.getPort(), server.getHttpsProxyPort());
    }

    /**
     * Points both proxies at a loopback port that nothing listens on, so every API call fails.
     */
    public static void serverDown() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        useProxy(socket.getLocalPort(), socket.getLocalPort());
        socket.close();
    }

    private static void useProxy(int httpPort, int httpsPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(httpsPort));
    }

    /**
     * Downloads museum id through DataManager.downloadMuseumData as its current museum, answering
     * the offline-media question with yes, and returns once the data is in place.
     */
    public static void downloadMuseum(Context ctx, int id) throws Exception {
        useServer();
        Activity activity = ctx instanceof Activity ? (Activity) ctx : Robolectric.buildActivity(Activity.class).setup().get();
        DataManager.setCurrentMuseum(activity, new JSONObject().put("Id", id));
        final boolean[] done = new boolean[1];
        DataManager.downloadMuseumData(activity, () -> done[0] = true, null);
        waitFor(() -> {
            AlertDialog offer = offlineMediaQuestion();
            if (offer != null)
                offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return done[0];
        });
        DataManager.clean();
    }

    /**
     * The download's question about offline media while it is showing, else null.
     */
    public static AlertDialog offlineMediaQuestion() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /**
     * Idles the main looper until check gives a value other than null or false (60 s at most), so
     * AsyncTasks on their background threads can finish; returns that value.
     */
    public static <T> T waitFor(Supplier<T> check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        T value;
        while ((value = check.get()) == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value;
    }
}
