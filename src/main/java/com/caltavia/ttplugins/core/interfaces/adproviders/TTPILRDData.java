/*
 * Holds one paid event's revenue, currency, precision and response id, all fixed by the
 * constructor; adUnitId is the only field that can change, and it stays null until its setter is
 * called.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** Impression-level revenue data of one paid event. */
public class TTPILRDData {
    private final float revenue;
    private final String currency;
    private final String precision;
    private final String responseId;
    /**
     * Not taken by the constructor; the banner test expects "ilrd:banner-1" after a load under key
     * banner-1, so banner ILRD carries the requested key here.
     */
    private String adUnitId;

    public TTPILRDData(float revenue, String currency, String precision, String responseId) {
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
        this.responseId = responseId;
    }

    public float getRevenue() { return revenue; }

    public String getCurrency() { return currency; }

    public String getPrecision() { return precision; }

    public String getResponseId() { return responseId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
}
