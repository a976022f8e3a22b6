/*
 * Checks ScanAnalyzer on fake camera frames under Robolectric. A QR code is rendered as a 240×240
 * grey image and packed into a luminance plane whose rows carry padding, as camera buffers do. A
 * blank frame must give only the start event. The code frame must then add the decoded text
 * without a second start, and both frames must end closed.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanAnalyzerTest {
    /**
     * Frame width and height in pixels, and the size the QR code is rendered at.
     */
    private static final int SIZE = 240;

    /** A camera frame (the camera's part): its luminance plane, rows padded as cameras do. */
    private static final class Frame implements ImageProxy {
        private final ByteBuffer luminance;
        boolean closed;

        Frame(byte[] pixels) {
            // Each row takes SIZE + 16 = 256 bytes, 240 pixels then 16 zero bytes. That is 240 ×
            // 256 = 61440 bytes, so the last row's padding ends exactly at the buffer's limit.
            luminance = ByteBuffer.allocate(SIZE * (SIZE + 16));
            for (int row = 0; row < SIZE; row++) {
                // Row r starts at r × 256 in the buffer but at r × 240 in the pixel array.
                luminance.position(row * (SIZE + 16));
                luminance.put(pixels, row * SIZE, SIZE);
            }
            // Moves the position back to 0 so the analyzer's remaining() covers all 61440 bytes.
            luminance.rewind();
        }

        @Override public void close() { closed = true; }
        @Override public Rect getCropRect() { return new Rect(0, 0, SIZE, SIZE); }
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getHeight() { return SIZE; }
        @Override public int getWidth() { return SIZE; }
        @Override public ImageInfo getImageInfo() { return null; }
        @Override public Image getImage() { return null; }
        @Override public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                // Must equal the 256-byte spacing used to fill the buffer, or the analyzer would
                // read padding as pixels.
                @Override public int getRowStride() { return SIZE + 16; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return luminance; }
            }};
        }
    }

    @Test
    public void theCodeOfAFrameReachesTheListener() throws Exception {
        String text = "{\"registration_code\":\"7QX2M4\",\"first_name\":\"Erika\"}";
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] pixels = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Set modules become black (0) and the rest white (255): a dark code on a light
                // ground.
                pixels[y * SIZE + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        List<String> events = new ArrayList<>();
        ScanAnalyzer analyzer = new ScanAnalyzer(new ScanResultListener() {
            @Override public void onScanStarted() { events.add("started"); }
            @Override public void onScanResult(String scanResult) { events.add(scanResult); }
        });

        // An all-white frame holds no code, so only the first-frame start event may appear.
        byte[] blank = new byte[SIZE * SIZE];
        Arrays.fill(blank, (byte) 255);
        Frame empty = new Frame(blank);
        analyzer.analyze(empty);
        assertEquals(Arrays.asList("started"), events);
        // Closed although decoding failed.
        assertTrue(empty.closed);

        Frame frame = new Frame(pixels);
        analyzer.analyze(frame);
        // The start event is not repeated for the second frame.
        assertEquals(Arrays.asList("started", text), events);
        assertTrue(frame.closed);
    }
}
