package adengine;

/** Stand-in for the ad engine's loader: holds the request id a query was made with. */
public class QuerySource {
    private final String value;

    public QuerySource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
