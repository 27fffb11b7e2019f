/*
 * Map that keeps at most cacheSize entries in access order, evicting the least recently used entry
 * and handing it to the overridable cleanupEntry hook before removal; ImageFactory uses that hook
 * to recycle bitmaps.
 */
package com.evnora.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 5658018126429440117L;

	private static final float loadFactor = 0.7f;

	private final int cacheSize;

	public LRUCache(int cacheSize) {
		// The extra capacity avoids a resize before cacheSize entries: 20 gives ceil(28.57)+1 =
		// 30, whose threshold at 0.7 is 21. The true flag orders by access, so the first entry is
		// the least recently used.
		super((int) Math.ceil(cacheSize / loadFactor) + 1, loadFactor, true);
		this.cacheSize = cacheSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Runs after each insertion; since put evicts first, this only fires where put's check
		// cannot, such as a cacheSize of zero, and it then removes without calling cleanupEntry.
		return this.size() > cacheSize;
	}

	/**
	 * Called with an entry just before put removes it; does nothing here.
	 */
	public void cleanupEntry(Map.Entry<K, V> entry) {

	}

	@Override
	public V put(K pKey, V pValue) {
		Map.Entry<K, V> entryToCleanup = null;
		if (entrySet().size() > 0) {
			Map.Entry<K, V> entry = entrySet().iterator().next();
			// A new key would take the size past cacheSize, so the eldest entry makes room first.
			if (entrySet().size() >= cacheSize && !containsKey(pKey)) {
				entryToCleanup = entry;
			}
		}
		if (entryToCleanup != null) {
			cleanupEntry(entryToCleanup);
			super.remove(entryToCleanup.getKey());
		}
		return super.put(pKey, pValue);
	}
}
