// Stand-in for Chilkat's CkBinData (commercial native library, not served by any registry): binary data with encoding output.
package com.chilkatsoft;

public class CkBinData {
    byte[] data;

    /** Writes the data encoded as "base64", "base64url" or "hex" into out; false when empty or unknown encoding. */
    public boolean GetEncoded(String encoding, CkString out) {
        String s = data == null ? null : CkCrypt2.encode(encoding, data);
        if (s == null || out == null) return false;
        out.set(s);
        return true;
    }
}
