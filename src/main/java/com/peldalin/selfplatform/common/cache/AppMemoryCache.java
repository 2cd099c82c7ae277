package com.peldalin.selfplatform.common.cache;

import java.util.HashMap;

/**
 * objects kept in memory while the app runs
 */
public class AppMemoryCache extends HashMap<String, Object> {
}
