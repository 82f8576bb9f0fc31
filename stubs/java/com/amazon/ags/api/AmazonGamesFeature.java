/*
 * Stand-in for Amazon GameCircle (not served by a registry): the features a client asks for.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature { Achievements, Whispersync }
