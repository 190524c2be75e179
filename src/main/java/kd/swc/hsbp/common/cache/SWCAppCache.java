/*
 * Hands out one concurrent map per application id, created atomically on first request and shared
 * by every later caller.
 */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用缓存，每个应用一个
 */
public class SWCAppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static Map<String, Object> get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
    }
}
