/*
 * Stand-in for Amazon GameCircle: how AmazonGamesClient.initialize answers.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient amazonGamesClient);
}
