/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTimeline extends RemoteTimeline {
    SearchTimeline(String query, Integer maxItems) {
        super("1.1/search/tweets.json", "q", query, maxItems);
    }

    @Override
    JSONArray statuses(String body) throws JSONException {
        return new JSONObject(body).getJSONArray("statuses");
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

        /**
         * A null query is sent as an empty one here, where the real builder throws.
         */
        public SearchTimeline build() {
            return new SearchTimeline(query, maxItems);
        }
    }
}
