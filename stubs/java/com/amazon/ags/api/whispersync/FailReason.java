/*
 * Stand-in for Amazon GameCircle: why a Whispersync synchronization failed.
 */
package com.amazon.ags.api.whispersync;

public enum FailReason { CLIENT_ERROR, SERVICE_ERROR, WHISPERSYNC_DISABLED }
