/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {
    /** Gives the items newer than sinceId (all when null), newest first. */
    void next(Long sinceId, Callback<TimelineResult<T>> cb);
}
