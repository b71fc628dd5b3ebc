/*
 * Stand-in for the app store's billing service, which can't be had here: the outcome of a
 * billing call, made only by the stand-in BillingHelper.
 */
package com.lanrevo.vorsorgemedizin.billing;

public class BillingResult {
    private final boolean success;
    private final String message;

    public BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return message;
    }
}
