package com.caltavia.ttplugins.core.interfaces;

/** Handed in by the host's eCPM module. */
public interface ECPMService {
}
