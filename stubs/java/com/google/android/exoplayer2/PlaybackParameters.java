// Stand-in for ExoPlayer 2 (not served here): the playback speed PlayerActivity reads.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;

    PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
