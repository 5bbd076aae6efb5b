package adengine;

import android.content.Context;

import java.util.Map;

import adtypes.AdKind;
import app.ads.AdQuery;
import app.ads.QueryCallback;

/**
 * Stand-in for the ad engine's request task. No ad network: run answers at once with a query whose
 * request id is the kind followed by each option as "&name=value".
 */
public class QueryTask {
    private final AdKind kind;
    private final Map<String, String> data;

    public QueryTask(Context context, AdKind kind, Map<String, String> data) {
        this.kind = kind;
        this.data = data;
    }

    public void run(QueryCallback callback) {
        StringBuilder requestId = new StringBuilder(kind.name());
        if (data != null)
            data.forEach((name, value) -> requestId.append('&').append(name).append('=').append(value));
        callback.onQueryLoaded(new AdQuery(new QuerySource(requestId.toString())));
    }
}
