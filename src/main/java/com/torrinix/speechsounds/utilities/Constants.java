/*
 * Holds the two subscription product ids used to look up prices and start purchases.
 */
package com.torrinix.speechsounds.utilities;

public class Constants {
    // Billing Sku values
    public final static String MONTHLY_SKU = "com.torrinix.speechsounds.monthly";
    public final static String ANNUAL_SKU = "com.torrinix.speechsounds.annual";
}
