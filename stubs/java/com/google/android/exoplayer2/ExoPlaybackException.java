// Stand-in for ExoPlayer 2 (not served here): the error a player reports to onPlayerError.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /** The media source could not be read (e.g. its file is missing). */
    public static final int TYPE_SOURCE = 0;

    public final int type;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }
}
