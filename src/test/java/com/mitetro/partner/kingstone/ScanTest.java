/*
 * Follows a barcode search from start to finish. Opening the barcode page shows a wait dialog that
 * is gone 1.5 seconds later, and the app starts a scan intent for a result. The scanner resolved
 * from that intent decodes made-up camera frames, and its result makes the app load the search
 * page for the code. A second test refuses the camera and expects a toast and no wait dialog.
 */
package com.mitetro.partner.kingstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.mitetro.partner.kingstone.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

// Barcode search, from the barcode page through the scanner to the search page.
public class ScanTest extends AppTest {
    static final String BARCODE = "https://www.kingstone.com.tw/barcode";

    // A 640x480 NV21 preview frame, white, with the code's bars drawn in when there is one
    static byte[] frame(String code) {
        // An NV21 frame is a full-size luminance plane followed by a half-size chroma plane:
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 255 is white luminance; the chroma bytes are also filled, but the scanner reads only
        // luminance.
        Arrays.fill(nv21, (byte) 255);
        if (code != null) {
            BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 600, 200);
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 600; x++)
                    if (bars.get(x, y)) nv21[(140 + y) * 640 + 20 + x] = 0;
        }
        return nv21;
    }

    @Test
    public void scannedCodeOpensSearch() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        MainActivity app = this.<MainActivity>start(launcher()).get();
        shadowOf(app.webView).getWebViewClient().onPageStarted(app.webView, BARCODE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.waitDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(app.waitDialog.isShowing());

        Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
        // The scan intent names no class, so it is resolved through the manifest and given an
        // explicit component before it is started.
        ActivityInfo scanner = context.getPackageManager().resolveActivity(scan, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        CaptureActivity capture = this.<CaptureActivity>start(new Intent(scan).setClassName(scanner.packageName, scanner.name)).get();
        // A blank frame decodes to nothing, so the scanner keeps running.
        shadowOf(capture.camera).invokePreviewCallback(frame(null));
        assertFalse(capture.isFinishing());
        // Twelve digits and a check digit of 4, which the EAN-13 writer checks: odd places sum to
        // 34, even places 34 × 3 = 102, total 136, and 10 − 6 = 4.
        shadowOf(capture.camera).invokePreviewCallback(frame("9789861234564"));
        assertTrue(capture.isFinishing());
        assertEquals(100, shadowOf(capture).getResultCode());

        // The result is passed back by hand, because Robolectric doesn't deliver results between
        // activities.
        shadowOf(app).receiveResult(scan, 100, shadowOf(capture).getResultIntent());
        assertEquals("https://www.kingstone.com.tw/mobile/search.asp?fr=a&q=9789861234564", loaded(app));
    }

    @Test
    public void refusedCameraStartsNoScan() throws Exception {
        MainActivity app = this.<MainActivity>start(launcher()).get();
        shadowOf(app.webView).getWebViewClient().onPageStarted(app.webView, BARCODE, null);
        // Without the camera grant, the page asks for the permission with request code 1002
        // instead of scanning.
        assertEquals(1002, shadowOf(app).getLastRequestedPermission().requestCode);

        app.onRequestPermissionsResult(1002, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        // Two seconds covers the delay seen in the first test, so a null waitDialog shows that
        // none was created after the refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("必須啟用相機授權，條碼搜尋才能正常運行。", ShadowToast.getTextOfLatestToast());
        assertNull(app.waitDialog);
    }
}
