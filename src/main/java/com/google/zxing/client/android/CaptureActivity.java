package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zennolix.ekfdiagostics.hemoglobinanalyzer.R;

import java.io.IOException;

/**
 * Scans barcodes with the camera into the five fields. Each FielID.FIELD_ID slot but INVALID comes
 * in as extras named after the slot (KEY_FIELD_TEXT, KEY_FIELD_ENABLE, ...): its current text and
 * its settings. A decoded text belongs to the first enabled field whose identifier value stands in
 * it at the identifier start (1-based); that field takes the barcode value and the activity
 * finishes with RESULT_OK and all five texts. Back finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String TEXT = "_TEXT";
    public static final String ENABLE = "_ENABLE";
    public static final String NAME = "_NAME";
    public static final String ID_START = "_ID_START";
    public static final String ID_VALUE = "_ID_VALUE";
    public static final String BAR_START = "_BAR_START";
    public static final String BAR_LENGTH = "_BAR_LENGTH";

    private static final int SLOTS = FielID.FIELD_ID.INVALID.ordinal();

    private final ScanField[] fields = new ScanField[SLOTS];
    private final String[] texts = new String[SLOTS];
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private boolean hasSurface;
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        holder = preview.getHolder();
        holder.addCallback(this);
        Intent intent = getIntent();
        for (int i = 0; i < SLOTS; i++) {
            String slot = FielID.FIELD_ID.values()[i].name();
            String idValue = intent.getStringExtra(slot + ID_VALUE);
            fields[i] = new ScanField(intent.getStringExtra(slot + NAME), intent.getBooleanExtra(slot + ENABLE, false),
                    intent.getIntExtra(slot + ID_START, 1), idValue,
                    intent.getIntExtra(slot + BAR_START, 1), intent.getIntExtra(slot + BAR_LENGTH, 0));
            fields[i].setIdLength(idValue == null ? 0 : idValue.length());
            texts[i] = intent.getStringExtra(slot + TEXT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        String text;
        try {
            text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        FielID.FIELD_ID id = match(text);
        if (id == FielID.FIELD_ID.INVALID) {
            Toast.makeText(this, R.string.invalid_barcode, Toast.LENGTH_SHORT).show();
            return;
        }
        ScanField field = fields[id.ordinal()];
        int start = Math.min(Math.max(field.getBarStart() - 1, 0), text.length());
        texts[id.ordinal()] = text.substring(start, Math.min(start + field.getBarLength(), text.length()));
        Intent result = new Intent();
        for (int i = 0; i < SLOTS; i++) {
            result.putExtra(FielID.FIELD_ID.values()[i].name() + TEXT, texts[i]);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /** The first enabled field whose identifier value stands in the text at its identifier start. */
    FielID.FIELD_ID match(String text) {
        for (int i = 0; i < SLOTS; i++) {
            ScanField field = fields[i];
            if (field.isEnable() && field.getIdLength() > 0 && field.getIdStart() > 0
                    && text.startsWith(field.getIdValue(), field.getIdStart() - 1)) {
                return FielID.FIELD_ID.values()[i];
            }
        }
        return FielID.FIELD_ID.INVALID;
    }
}
