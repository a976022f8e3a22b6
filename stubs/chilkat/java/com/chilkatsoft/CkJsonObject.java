// Stand-in for Chilkat's CkJsonObject (commercial native library, not served by any registry): a JSON object over org.json.
package com.chilkatsoft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CkJsonObject {
    private JSONObject obj;

    public CkJsonObject() {
        this(new JSONObject());
    }

    CkJsonObject(JSONObject obj) {
        this.obj = obj;
    }

    /** Parses a JSON object; false (keeping the old content) when the text is null or not a JSON object. */
    public boolean Load(String json) {
        try {
            obj = new JSONObject(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The member as an object; null when it is missing, JSON null or not an object. */
    public CkJsonObject ObjectOf(String name) {
        Object v = obj.opt(name);
        return v instanceof JSONObject ? new CkJsonObject((JSONObject) v) : null;
    }

    /** True when the member exists, even with a JSON null value. */
    public boolean HasMember(String name) {
        return obj.has(name);
    }

    /** The member as an int; 0 when it is missing or not a number. */
    public int IntOf(String name) {
        return obj.optInt(name);
    }

    /** A string member as is; any other member as its JSON text (e.g. "12", "null", "[1,2]"); null when missing. */
    public String stringOf(String name) {
        return text(obj.opt(name));
    }

    public int get_Size() {
        return obj.length();
    }

    /** The name of the member at index (org.json's key order); null when out of range. */
    public String nameAt(int index) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) names.add(it.next());
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    /** The value at index, by the stringOf rule. */
    public String stringAt(int index) {
        String name = nameAt(index);
        return name == null ? null : stringOf(name);
    }

    static String text(Object v) {
        if (v == null || v instanceof String) return (String) v;
        if (v instanceof Number) {
            try {
                return JSONObject.numberToString((Number) v);
            } catch (Exception e) {
                return v.toString();
            }
        }
        return v.toString();
    }
}
