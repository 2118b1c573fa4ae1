package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zennolix.ekfdiagostics.hemoglobinanalyzer.ConnectedDevice;
import com.zennolix.ekfdiagostics.hemoglobinanalyzer.MainActivity;
import com.zennolix.ekfdiagostics.hemoglobinanalyzer.MainDisplayFragment;
import com.zennolix.ekfdiagostics.hemoglobinanalyzer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Robolectric's ShadowCamera stands in for the camera; each frame holds a QR code made by zxing. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private MainActivity main;
    private ShadowActivity.IntentForResult scan;
    private CaptureActivity capture;

    @Before
    public void tapScan() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectedDevice.getInstance().setConnectedDevice(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        field(R.id.editText2).setText("op1");
        main.findViewById(R.id.imgbtn_scan).performClick();
        scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals((int) MainDisplayFragment.SCAN_RESULT, scan.requestCode);
        capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    private void show(String barcode) throws Exception {
        Camera.Size size = capture.camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(barcode, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(capture.camera).invokePreviewCallback(frame);
    }

    @Test
    public void aKeyFieldBarcodeFillsTheKeyField() throws Exception {
        show("P12345");
        ShadowActivity shadowCapture = shadowOf(capture);
        assertEquals(Activity.RESULT_OK, shadowCapture.getResultCode());
        shadowOf(main).receiveResult(scan.intent, shadowCapture.getResultCode(), shadowCapture.getResultIntent());
        assertEquals("12345", field(R.id.editText1).getText().toString());
        assertEquals("op1", field(R.id.editText2).getText().toString());
    }

    @Test
    public void aBarcodeThatNoFieldNamesFillsNothing() throws Exception {
        show("X12345");
        assertFalse(capture.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_barcode), ShadowToast.getTextOfLatestToast());
    }
}
