/*
 * Wraps an Android LruCache keyed by string and passes each call straight through; maxSize counts
 * entries, because sizeOf is not overridden here.
 */
package com.drabetec.bukiphone.services.util.cache;

import android.util.LruCache;

public class Cache<T> {
	final LruCache<String, T> cache;

	protected Cache(int maxSize) {
		cache = new LruCache<String, T>(maxSize);
	}

	public void clear() {
		cache.evictAll();
	}

	public T get(String accessCode) {
		return cache.get(accessCode);
	}

	public void put(String accessCode, T wrappedObject) {
		cache.put(accessCode, wrappedObject);
	}

	public void remove(String accessCode) {
		cache.remove(accessCode);
	}
	
	public int size() {
		return cache.size();
	}
}
