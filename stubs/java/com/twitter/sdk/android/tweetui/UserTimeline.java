/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import org.json.JSONArray;
import org.json.JSONException;

public class UserTimeline extends RemoteTimeline {
    UserTimeline(String screenName, Integer maxItems) {
        super("1.1/statuses/user_timeline.json", "screen_name", screenName, maxItems);
    }

    @Override
    JSONArray statuses(String body) throws JSONException {
        return new JSONArray(body);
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

        /**
         * A null screen name is sent as an empty one here, where the real kit asks for the
         * signed-in user's timeline.
         */
        public UserTimeline build() {
            return new UserTimeline(screenName, maxItems);
        }
    }
}
