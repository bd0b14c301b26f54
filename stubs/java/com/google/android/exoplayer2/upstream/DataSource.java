// Stand-in for ExoPlayer 2 (not served here): only the Factory type the media source factories take.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
