/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
