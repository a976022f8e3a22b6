// Stand-in for Chilkat's CkGlobal (commercial native library, not served by any registry).
// No licence key is created or accepted: UnlockBundle always reports false; the other classes work regardless.
package com.chilkatsoft;

public class CkGlobal {
    public boolean UnlockBundle(String code) {
        return false;
    }
}
