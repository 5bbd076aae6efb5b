/*
 * A single-method callback, so callers can pass lambdas that collect queries.
 */
package app.ads;

/** Handed to AdQuery.loadAd by its caller; the ad engine answers it with the loaded query. */
public interface QueryCallback {
    void onQueryLoaded(AdQuery query);
}
