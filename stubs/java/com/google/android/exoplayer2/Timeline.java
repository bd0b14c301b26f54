// Stand-in for ExoPlayer 2 (not served here): the timeline passed to onTimelineChanged once a file is prepared.
package com.google.android.exoplayer2;

public class Timeline {
    Timeline() {
    }
}
