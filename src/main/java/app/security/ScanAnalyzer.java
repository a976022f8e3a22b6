/*
 * Reads a QR code from the first plane of each camera frame with a ZXing reader limited to QR
 * codes. The listener hears onScanStarted on the first frame only, and onScanResult for each frame
 * whose code decodes. Frames without a code are dropped silently, and every frame ends with a
 * reset reader and a closed image.
 */
package app.security;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Decodes a QR code from the luminance (Y) plane of each camera frame.
 */
public class ScanAnalyzer implements ImageAnalysis.Analyzer {
    private final ScanResultListener listener;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Becomes true on the first frame and stays true for the analyzer's life.
     */
    private boolean started;

    public ScanAnalyzer(ScanResultListener listener) {
        this.listener = listener;
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS,
                Collections.singletonList(BarcodeFormat.QR_CODE)));
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        try {
            if (!started) {
                started = true;
                listener.onScanStarted();
            }
            ImageProxy.PlaneProxy luminance = image.getPlanes()[0];
            ByteBuffer buffer = luminance.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // The row stride serves as the data width, and cropping to width × height from the
            // top-left corner skips each row's padding; a stride of 256 with width 240 skips 16
            // bytes per row.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, luminance.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            listener.onScanResult(text);
        } catch (ReaderException e) {
            // no readable code in this frame
        } finally {
            // CameraX delivers no further frames until this one is closed. reset clears what
            // decodeWithState kept, whether or not decoding succeeded.
            reader.reset();
            image.close();
        }
    }
}
