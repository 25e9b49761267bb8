package com.caltavia.ttplugins.core.interfaces;

/** The open-ads service, as the start registers it. */
public interface OpenAds {
}
