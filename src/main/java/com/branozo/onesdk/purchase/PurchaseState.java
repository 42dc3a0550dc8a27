package com.branozo.onesdk.purchase;

/**
 * The name of the state is what the game receives in the purchase result.
 */
public enum PurchaseState {
    Start,
    Purchasing,
    Success,
    Fail,
    Cancel
}
