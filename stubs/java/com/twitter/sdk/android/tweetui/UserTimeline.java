/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTimeline extends HeldTimeline {
    /** The tweets of each screen name; empty unless a test puts some. */
    public static final Map<String, List<Tweet>> TWEETS = new HashMap<>();

    UserTimeline(String screenName, Integer maxItems) {
        super(TWEETS, screenName, maxItems);
    }

    public static class Builder {
        private Integer maxItems;
        private String screenName;

        public Builder maxItemsPerRequest(Integer maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItems);
        }
    }
}
