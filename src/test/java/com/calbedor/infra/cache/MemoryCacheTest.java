package com.calbedor.infra.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;

import java.util.Arrays;

import org.junit.Test;

/**
 * The cache beans: lists with negative ranges and removal, the least recently used key dropped at
 * the maximum size, keys expiring.
 */
public class MemoryCacheTest {
	@Test
	public void listsEvictionAndExpiry() throws Exception {
		Cache cache = (Cache) DreamFactory.createObjectById("lruCache");
		// At most two keys are held; a third drops the least recently used.
		cache.setMaxSize(2);
		cache.rpush("L", 1);
		cache.rpush("L", 2);
		cache.rpush("L", 1);
		// -2..-1 are the last two of [1, 2, 1].
		assertEquals(Arrays.asList(2, 1), cache.lrange("L", -2, -1));
		// Count 0 removes every 1, here two.
		assertEquals(2, cache.lrem("L", 0, 1));
		assertEquals(Arrays.asList(2), cache.lrange("L", 0, -1));

		cache.set("A", "a");
		cache.get("L"); // L used after A: A is the least recently used
		cache.hset("H", "f", "v");
		assertFalse(cache.exists("A"));
		assertTrue(cache.exists("L") && cache.hexists("H", "f"));

		// Expires H after 1 ms; the 5 ms sleep outlasts it.
		assertTrue(cache.pexpire("H", 1));
		Thread.sleep(5);
		assertFalse(cache.exists("H"));
		// createObjectById gives a separate cache each time, so the new one lacks L.
		assertFalse(((Cache) DreamFactory.createObjectById("lruCache")).exists("L"));
	}
}
