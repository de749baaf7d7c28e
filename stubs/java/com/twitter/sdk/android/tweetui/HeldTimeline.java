/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A timeline that answers from the tweets held under its key (newest first), at most maxItems a page. */
abstract class HeldTimeline implements Timeline<Tweet> {
    private final Map<String, List<Tweet>> source;
    private final String key;
    private final int maxItems;

    HeldTimeline(Map<String, List<Tweet>> source, String key, Integer maxItems) {
        this.source = source;
        this.key = key;
        this.maxItems = maxItems == null ? 30 : maxItems;
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> cb) {
        List<Tweet> items = new ArrayList<>();
        List<Tweet> held = source.get(key);
        for (Tweet tweet : held == null ? new ArrayList<Tweet>() : held) {
            if (items.size() < maxItems && (sinceId == null || tweet.id > sinceId)) items.add(tweet);
        }
        cb.success(new Result<>(new TimelineResult<>(items)));
    }
}
