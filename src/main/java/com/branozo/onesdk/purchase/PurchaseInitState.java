/*
 * Stages of store initialisation, reported through PurchaseListener.initComplete.
 */
package com.branozo.onesdk.purchase;

public enum PurchaseInitState {
    UnInited,
    Initing,
    InitedSuccess,
    InitedFail
}
