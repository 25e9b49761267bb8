package com.caltavia.ttplugins.core.floorAdjusted

/** The dynamic mode's ad units: those loaded with a floor, and the one loaded without. */
class TTPDynamicModeAdUnitConfiguration(
    val floorAdUnits: List<String>,
    val noFloorAdUnit: String?
)
