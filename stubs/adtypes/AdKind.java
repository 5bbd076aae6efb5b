package adtypes;

/** Stand-in for the ad engine's ad formats. */
public enum AdKind {
    BANNER, INTERSTITIAL, REWARDED, NATIVE
}
