// Stand-in for Chilkat's CkJsonArray (commercial native library, not served by any registry): a JSON array over org.json.
package com.chilkatsoft;

import org.json.JSONArray;
import org.json.JSONObject;

public class CkJsonArray {
    private JSONArray arr = new JSONArray();

    /** Parses a JSON array; false (keeping the old content) when the text is null or not a JSON array. */
    public boolean Load(String json) {
        try {
            arr = new JSONArray(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int get_Size() {
        return arr.length();
    }

    /** The element at index as an object; null when out of range or not an object. */
    public CkJsonObject ObjectAt(int index) {
        Object v = arr.opt(index);
        return v instanceof JSONObject ? new CkJsonObject((JSONObject) v) : null;
    }
}
