/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchTimeline extends HeldTimeline {
    /** The tweets each query finds; empty unless a test puts some. */
    public static final Map<String, List<Tweet>> TWEETS = new HashMap<>();

    SearchTimeline(String query, Integer maxItems) {
        super(TWEETS, query, maxItems);
    }

    public static class Builder {
        private Integer maxItems;
        private String query;

        public Builder maxItemsPerRequest(Integer maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query, maxItems);
        }
    }
}
