/*
 * Scans a QR code with the back camera and reports the outcome through a broadcast restricted to
 * the app's own package. onCreate sets up the layout and the abort button, starts fetching the
 * camera provider, and checks the camera permission. Once the permission is granted, either
 * immediately or in the permission callback, the provider is bound to a preview and a frame
 * analyzer. The first decoded value is stored, and the activity finishes. onDestroy then sends
 * either the stored value or an error flag, so aborting, denying the permission or a camera
 * failure all end in the error broadcast.
 */
package iam.mobile.sdk.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.security.ScanAnalyzer;
import app.security.ScanResultListener;

import com.google.common.util.concurrent.ListenableFuture;

import iam.mobile.sdk.android.R;

import java.util.concurrent.ExecutionException;

public class QrScanActivity extends AppCompatActivity {
    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Button abortButton;
    private String scanResult;

    private void startCamera(@NonNull ProcessCameraProvider cameraProvider) {
        // COMPATIBLE mode makes PreviewView render through a TextureView rather than a
        // SurfaceView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so only the newest
        // frame waits to be analyzed.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The analyzer runs on the main executor, so the listener below can assign the field and
        // call finish directly.
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this), new ScanAnalyzer(new ScanResultListener() {
            @Override
            public void onScanStarted() {

            }

            @Override
            public void onScanResult(String scanResult) {
                QrScanActivity.this.scanResult = scanResult;
                // Clearing the analyzer stops frames that are still queued from delivering another
                // result and overwriting scanResult before the activity is destroyed.
                analysis.clearAnalyzer();
                finish();
            }
        }));
        // Binding to this activity's lifecycle lets CameraX release the camera once the activity
        // is destroyed.
        cameraProvider.bindToLifecycle(this, cameraSelector, analysis, preview);
    }

    private static final int REQUEST_CAMERA_PERMISSION = 0;

    private void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCameraProvider();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Both branches send the same request code, so the answer always arrives in
                // onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    private void sendScanResultBroadcast() {
        // The implicit intent is restricted by setPackage, so only receivers inside this app that
        // match the action string get it.
        Intent i = new Intent("qr_code_scan_filter");
        i.setPackage(getPackageName());
        // An empty string is treated like null. For example, a scan that yields "" produces the
        // error extra rather than an empty result.
        if (scanResult != null && !TextUtils.isEmpty(scanResult)) {
            i.putExtra("qr_code_scan_result", scanResult);
        } else {
            i.putExtra("qr_code_scan_error", true);
        }
        sendBroadcast(i);
    }

    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.camera_permissions_title)
                .setMessage(R.string.camera_permissions_message)
                .setCancelable(false)
                .setPositiveButton(R.string.camera_permissions_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing here leads to onDestroy, which sends the error broadcast
                        // because scanResult is still null.
                        finish();
                    }
                })
                .show();
    }

    private void initCameraProvider() {
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                startCamera(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // A provider failure only shows a toast and leaves the activity open; the abort
                // button is then the way out, and it ends in the error broadcast.
                Toast.makeText(this, "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_qr_scanner);

        previewView = findViewById(R.id.activity_main_previewView);

        abortButton = findViewById(R.id.activity_main_qrCodeAbortButton);
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The future has to be assigned before checkCameraPermission, because an already granted
        // permission calls initCameraProvider at once, and that method dereferences it.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        checkCameraPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Placing the broadcast in onDestroy means each destruction of this activity sends one
        // broadcast, whichever path finished it.
        sendScanResultBroadcast();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, falls to the denied dialog just like an explicit refusal.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCameraProvider();
                } else {
                    showPermissionDeniedDialog();
                }
                break;
        }
    }
}
