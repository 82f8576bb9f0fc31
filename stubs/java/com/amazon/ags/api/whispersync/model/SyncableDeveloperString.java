/*
 * Stand-in for Amazon GameCircle: a Whispersync string with its local and its cloud value. The two
 * are in conflict when both are set and differ, until the conflict is marked resolved, which makes
 * the local value the cloud's.
 */
package com.amazon.ags.api.whispersync.model;

public class SyncableDeveloperString {
    private String value;
    private String cloudValue;

    public String getValue() {
        return value;
    }

    public void setValue(String newValue) {
        value = newValue;
    }

    public String getCloudValue() {
        return cloudValue;
    }

    public boolean inConflict() {
        return value != null && cloudValue != null && !value.equals(cloudValue);
    }

    public void markAsResolved() {
        upload();
    }

    public void upload() {
        cloudValue = value;
    }
}
