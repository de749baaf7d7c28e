/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A timeline read over HTTP from the Twitter API's replacement at the "twitter.url" setting (the back
 * office's URL by default), newest first, at most maxItems a page; it answers on the main thread, in the
 * order it was asked.
 */
abstract class RemoteTimeline implements Timeline<Tweet> {
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();
    private final String path;
    private final String param;
    private final String value;
    private final int maxItems;

    RemoteTimeline(String path, String param, String value, Integer maxItems) {
        this.path = path;
        this.param = param;
        this.value = Objects.toString(value, "");
        this.maxItems = maxItems == null ? 30 : maxItems;
    }

    /** The tweets of the API's answer. */
    abstract JSONArray statuses(String body) throws JSONException;

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> cb) {
        Handler main = new Handler(Looper.getMainLooper());
        REQUESTS.execute(() -> {
            try {
                // Sends the request with no authorization, unlike the real kit, which signs its
                // requests to the Twitter API.
                String base = System.getProperty("twitter.url", System.getProperty("backoffice.url", "http://127.0.0.1:8080/"));
                URL url = new URL(base + path + "?" + param + "=" + URLEncoder.encode(value, "UTF-8") + "&count=" + maxItems
                        + (sinceId == null ? "" : "&since_id=" + sinceId));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
                String body;
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONArray statuses = statuses(body);
                List<Tweet> items = new ArrayList<>();
                for (int i = 0; i < statuses.length(); i++) {
                    // A tweet missing its id, text or user fails the whole page, where the real
                    // kit's parsing leaves missing fields unset.
                    JSONObject tweet = statuses.getJSONObject(i), user = tweet.getJSONObject("user");
                    items.add(new Tweet(tweet.getLong("id"), tweet.getString("text"), new User(user.getString("name"), user.getString("screen_name"))));
                }
                main.post(() -> cb.success(new Result<>(new TimelineResult<>(items))));
            } catch (IOException | JSONException e) {
                main.post(() -> cb.failure(new TwitterException(e.getMessage())));
            }
        });
    }
}
