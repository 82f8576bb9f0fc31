/*
 * Stand-in for the YouTube Android Player API (not served by a registry): why a player could not
 * be made.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult { SERVICE_MISSING }
