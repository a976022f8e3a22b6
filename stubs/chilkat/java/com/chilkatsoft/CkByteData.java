// Stand-in for Chilkat's CkByteData (commercial native library, not served by any registry): a growable byte buffer.
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;

public class CkByteData {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    /** Appends the bytes; null appends nothing. */
    public void appendByteArray(byte[] data) {
        if (data != null) buf.write(data, 0, data.length);
    }

    public byte[] toByteArray() {
        return buf.toByteArray();
    }

    void set(byte[] data) {
        buf.reset();
        appendByteArray(data);
    }
}
