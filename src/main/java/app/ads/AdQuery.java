/*
 * Wraps a QuerySource whose value serves as the request id. loadAd starts a new QueryTask for the
 * context and kind, converting the options to data only when they are given (null passes on as
 * null), and runs it with the callback.
 */
package app.ads;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import adengine.QuerySource;
import adengine.QueryTask;
import adtypes.AdKind;
import adtypes.AdOptions;

public class AdQuery {
    public final QuerySource loader;

    @RecentlyNonNull
    public String getRequestId() {
        return this.loader.getValue();
    }

    public AdQuery(QuerySource adLoader) {
        this.loader = adLoader;
    }

    public static void loadAd(@RecentlyNonNull Context context, @RecentlyNonNull AdKind adKind,
                              AdOptions adOptions, @RecentlyNonNull QueryCallback callback) {
        new QueryTask(context, adKind,
                adOptions == null ? null : adOptions.toData()).run(callback);
    }
}
