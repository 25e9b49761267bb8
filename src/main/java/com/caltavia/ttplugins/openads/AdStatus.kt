package com.caltavia.ttplugins.openads

/** The app-open ad's caching state. */
enum class AdStatus { NotCached, Caching, Cached }
