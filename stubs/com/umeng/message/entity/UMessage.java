// Stand-in for Umeng push's UMessage: reads the "extra" object of a push payload.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    /** The payload's "extra" entries as text; null when it has none. */
    public Map<String, String> extra;

    public UMessage(JSONObject json) throws JSONException {
        if (json.has("extra")) {
            JSONObject object = json.getJSONObject("extra");
            extra = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, object.getString(key));
            }
        }
    }
}
