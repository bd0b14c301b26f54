// Stand-in for ExoPlayer 2 (not served here): a media source; here it only names the file to play.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** The stand-in's own plumbing: the player reads the file at this Uri's path. */
    Uri getUri();
}
