/* Stand-in for Twitter Kit (twitter-core / tweet-ui 3.x), which no registry serves; not the real library. */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
