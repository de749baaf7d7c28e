/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

/** A row with the author's name and screen name over the tweet's text. */
public class CompactTweetView extends LinearLayout {
    /**
     * Ignores styleResId and shows no avatar, media or time, unlike the real view.
     */
    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout author = new LinearLayout(context);
        TextView name = new TextView(context);
        name.setText(tweet.user == null ? "" : tweet.user.name);
        TextView screenName = new TextView(context);
        screenName.setText(tweet.user == null ? "" : " @" + tweet.user.screenName);
        author.addView(name);
        author.addView(screenName);
        addView(author);
        TextView text = new TextView(context);
        text.setText(tweet.text);
        addView(text);
    }
}
