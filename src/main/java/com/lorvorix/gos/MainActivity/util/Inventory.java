/*
 * Collects what one query found. IabHelper fills it through the package-private adders on its
 * worker thread, and the listener reads it afterwards; only code in this package can create one.
 */
package com.lorvorix.gos.MainActivity.util;

import java.util.ArrayList;
import java.util.List;

/**
 * What one inventory query found: item details in the order the service gave them, and owned
 * purchases.
 */
public class Inventory
{
    private final List<SkuDetails> mSkus = new ArrayList<SkuDetails>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    Inventory() {}

    public List<SkuDetails> getAllSkus() { return mSkus; }

    /** Null when nothing is owned. */
    public Purchase getFirstPurchase() { return mPurchases.isEmpty() ? null : mPurchases.get(0); }

    void addSkuDetails(SkuDetails d) { mSkus.add(d); }
    void addPurchase(Purchase p) { mPurchases.add(p); }
}
