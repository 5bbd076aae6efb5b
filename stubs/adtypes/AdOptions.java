package adtypes;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the ad engine's request options: the named values a request carries. */
public class AdOptions {
    private final Map<String, String> values = new TreeMap<>();

    public AdOptions put(String name, String value) {
        values.put(name, value);
        return this;
    }

    /** A copy of the values, in name order, for the query task. */
    public Map<String, String> toData() {
        return new TreeMap<>(values);
    }
}
