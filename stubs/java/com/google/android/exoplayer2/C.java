// Stand-in for ExoPlayer 2 (not served here): the constant PlayerActivity reads.
package com.google.android.exoplayer2;

public final class C {
    /** A time that is not known, e.g. the duration before prepare. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
