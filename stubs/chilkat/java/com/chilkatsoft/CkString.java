// Stand-in for Chilkat's CkString (commercial native library, not served by any registry): a mutable string holder.
package com.chilkatsoft;

public class CkString {
    private String value = "";

    public String getString() {
        return value;
    }

    void set(String value) {
        this.value = value;
    }
}
