/*
 * Scans QR codes with the back camera and returns, as the activity result, the first value that
 * fully matches a regex supplied by the caller. onCreate builds the detector and camera source and
 * registers this activity as the surface callback. The camera starts only in surfaceCreated, or in
 * onRequestPermissionsResult once the camera permission is granted. Detections reach
 * receiveDetections, which finishes either with RESULT_OK and EXTRA_INFO_PC, or through
 * finishWithError with an error code and EXTRA_ERROR text. The source is stopped when the surface
 * goes away and released in onDestroy.
 */
package br.com.nordenia.androidframework.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.nordenia.androidframework.R;
import br.com.nordenia.androidframework.util.AndroidUtil;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Acts as both the preview surface callback and the barcode processor, so camera lifecycle and
 * detection results meet in one object.
 */
public class BarCodeReaderActivity extends AppCompatActivity implements SurfaceHolder.Callback, Detector.Processor<Barcode> {
    /**
     * On RESULT_OK, holds the raw text of the matching code.
     */
    public static final String EXTRA_INFO_PC = "pc_info";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_REGEX = "regex";
    /**
     * Holds the resolved error text, not a resource id, whenever the result is RESULT_ERROR or
     * RESULT_DENIED.
     */
    public static final String EXTRA_ERROR = "error";
    public static final int RESULT_ERROR = 999;
    public static final int RESULT_DENIED = 998;
    /**
     * Request code checked in onRequestPermissionsResult to recognise this activity's own camera
     * permission request.
     */
    private static final int RC_CAMERA = 1;

    /**
     * Read from EXTRA_REGEX; String.matches needs the whole raw value to match, so "\\d+" accepts
     * "123" but rejects "A123".
     */
    private String mCodeRegex;

    private SurfaceView mCameraView;
    private CameraSource mCameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.android_framework_activity_bar_code_reader);

        TextView txvMessage = this.findViewById(R.id.txv_message);

        // A caller message replaces the default HTML text resource.
        if (this.getIntent().hasExtra(EXTRA_MESSAGE)) {
            txvMessage.setText(this.getIntent().getCharSequenceExtra(EXTRA_MESSAGE));
        } else {
            txvMessage.setText(AndroidUtil.fromHtml(R.string.android_framework_msg_default_bar_code_reader, 0));
        }

        this.mCameraView = this.findViewById(R.id.srf_camera);
        this.mCameraView.setZOrderMediaOverlay(true);

        // Restricted to QR_CODE, and detections are routed to receiveDetections because this
        // activity is the processor.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        barcodeDetector.setProcessor(this);

        // If the detector is not ready, the activity is finished with RESULT_ERROR.
        if(!barcodeDetector.isOperational()){
            this.finishWithError(R.string.android_framework_error_detector_not_operacional, RESULT_ERROR);
        }

        // Frame rate and preview size are only requested values passed to the builder.
        this.mCameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(24.0f)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1920,1024)
                .build();

        // Starting is deferred to surfaceCreated because the source needs a live holder to draw
        // on.
        this.mCameraView.getHolder().addCallback(this);

        this.mCodeRegex = this.getIntent().getStringExtra(EXTRA_REGEX);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button cancels without result extras.
            case android.R.id.home:
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BarCodeReaderActivity.RC_CAMERA) {
            try {
                // An empty grantResults throws here, and the outer catch turns that into the
                // unknown-error result.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        this.mCameraSource.start(this.mCameraView.getHolder());
                    } catch (IOException e) {
                        this.finishWithError(R.string.android_framework_error_detector_not_operacional, RESULT_ERROR);
                    }
                } else {
                    // Denial finishes with RESULT_DENIED so callers can tell it apart from a
                    // scanner failure.
                    this.finishWithError(R.string.android_framework_error_camera_permission_denied, RESULT_DENIED);
                }
            } catch (Exception e) {
                this.finishWithError(R.string.android_framework_error_unknown, RESULT_ERROR);
            }
        }
    }

    //Camera View
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // With the permission already held, the preview starts at once; otherwise starting
            // waits for onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                this.mCameraSource.start(this.mCameraView.getHolder());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_CAMERA);
                }
            }
        } catch (Exception e) {
            // Covers IOException from start as well as any other failure while starting.
            this.finishWithError(R.string.android_framework_error_detector_not_operacional, RESULT_ERROR);
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        try {
            // Only stopped here, so a recreated surface can start the same source again; it is
            // released in onDestroy.
            this.mCameraSource.stop();
        } catch (NullPointerException e) {
            Log.e("AndroidFramework", "Error releasing camera sources", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the stop in surfaceDestroyed; releasing frees the camera and detector for
        // good.
        this.mCameraSource.release();
    }

    @Override
    public void release() {

    }
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        // Starts true only when this frame has detections; it is cleared once any value matches,
        // so an empty frame never fails.
        boolean incorrectCode = detections.getDetectedItems().size() > 0;
        for (int i = 0; i < detections.getDetectedItems().size(); i++) {
            // For example, with regex "PC-\\d+", the values "X" and "PC-7" return "PC-7" with
            // RESULT_OK.
            if (detections.getDetectedItems().valueAt(i).rawValue.matches(this.mCodeRegex)) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_INFO_PC, detections.getDetectedItems().valueAt(i).rawValue);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                incorrectCode = false;
            }
        }

        // Reached only when codes were seen and none matched, so one wrong QR code ends the scan
        // with an error.
        if (incorrectCode) {
            this.finishWithError(R.string.android_framework_error_incorrect_qr_code, RESULT_ERROR);
        }
    }

    /**
     * Resolves the string resource to text so the caller reads EXTRA_ERROR without needing this
     * module's resources.
     */
    private void finishWithError(@StringRes int message, int result){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ERROR, this.getString(message));
        this.setResult(result, intent);
        this.finish();
    }
}
