/*
 * Holds what an inventory query found as two SKU-keyed maps, one of product details and one of
 * owned purchases. The package-private add methods fill the maps and the public getters read them.
 */
package com.branozo.onesdk.purchase.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: product details and owned (unconsumed) purchases, by SKU.
 */
public class Inventory {
    /**
     * LinkedHashMap keeps first-insertion order, so adding details for an SKU already present
     * replaces the value but keeps its position.
     */
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // Returns a copy of the keys, so callers can change the list without touching the map.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        // Keeps only purchases whose item type equals the argument exactly, in insertion order.
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
