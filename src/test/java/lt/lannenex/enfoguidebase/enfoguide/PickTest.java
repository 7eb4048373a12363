package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.dm7.barcodescanner.zxing.sample.SimpleScannerFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickTest {

    @Before
    public void setUp() {
        TestSupport.useServer();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void scannerReturnsTheCodeAsBarcode() throws Exception {
        final QRReaderActivity reader = Robolectric.buildActivity(QRReaderActivity.class).setup().get();
        scan((ZXingScannerView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0), "CRAFT-1240");
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("CRAFT-1240", shadowOf(reader).getResultIntent().getStringExtra("Barcode"));
    }

    @Test
    public void scannerSampleSetsUpItsActionBar() {
        ActionBar bar = Robolectric.buildActivity(SimpleScannerFragmentActivity.class).setup().get().getActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    /** Shows the scanner a preview frame, as its camera would, holding text as a QR code. */
    static void scan(final ZXingScannerView view, String text) throws Exception {
        final Camera camera = Camera.open(0);
        final Camera.Size size = camera.getParameters().getPreviewSize();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getFramingRectInPreview(size.width, size.height) != null;
            }
        });
        Rect frame = view.getFramingRectInPreview(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, frame.width(), frame.height());
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = frame.contains(x, y) && code.get(x - frame.left, y - frame.top);
                nv21[y * size.width + x] = dark ? 0 : (byte) 255;
            }
        }
        view.onPreviewFrame(nv21, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
