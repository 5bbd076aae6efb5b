package io.flutter.plugin.common;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Stand-in for Flutter's JSON codec: values to JSON text and back, through org.json. */
public final class JSONMethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    /** Maps become objects and lists arrays; null becomes "null". */
    public String encode(Object value) {
        Object json = JSONObject.wrap(value);
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    /** Objects come back as JSONObject, arrays as JSONArray, and "null" as null. */
    public Object decode(String text) {
        try {
            Object value = new JSONTokener(text).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(text, exception);
        }
    }
}
