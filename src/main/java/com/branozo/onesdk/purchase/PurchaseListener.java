package com.branozo.onesdk.purchase;

import com.branozo.onesdk.PlatformEnum;

/**
 * Store results for the game: the init outcome, the product list as a JSON array, and each
 * purchase result.
 */
public interface PurchaseListener {
    void initComplete(PlatformEnum platform, PurchaseInitState state);

    void updateProducts(String products);

    void payComplete(PurchaseResult result);
}
