/*
 * Checks MemcachedUtil against a live memcached server: round trips, the key prefix taken from
 * project.name, expiry, null values, and closing and rebuilding the client. The tests share one
 * server and one static client, so each test uses its own keys.
 */
package com.dalvidor.component.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalvidor.component.cache.exception.OFCacheException;

/** Runs against the memcached server on 127.0.0.1:11211, with project.name "test_". */
public class MemcachedUtilTest {

    @Test
    public void setGetAndDelete() {
        assertTrue(MemcachedUtil.set("m:value", "v"));
        assertEquals("v", MemcachedUtil.get("m:value"));
        assertTrue(MemcachedUtil.delete("m:value"));
        assertNull(MemcachedUtil.get("m:value"));
        // Deleting a key that is already gone reports false rather than throwing.
        assertFalse(MemcachedUtil.delete("m:value"));
    }

    @Test
    public void keyPrefixComesFromProjectName() {
        assertTrue(MemcachedUtil.set("m:prefixed", "p"));
        // A false flag reads the raw key, so the value set under m:prefixed is found under
        // test_m:prefixed.
        assertEquals("p", MemcachedUtil.get("test_m:prefixed", false));
        assertTrue(MemcachedUtil.set("m:bare", "b", false));
        assertEquals("b", MemcachedUtil.get("m:bare", false));
        assertNull(MemcachedUtil.get("m:bare"));
    }

    @Test
    public void expiredAndNullValuesAreNotFound() throws InterruptedException {
        assertTrue(MemcachedUtil.set("m:expiring", "e", 1));
        Thread.sleep(2500);
        assertNull(MemcachedUtil.get("m:expiring"));
        // Cleared first, so a value left by an earlier run cannot make the final get non-null.
        MemcachedUtil.delete("m:null");
        assertFalse(MemcachedUtil.set("m:null", null));
        assertNull(MemcachedUtil.get("m:null"));
    }

    @Test
    public void closedClientFailsUntilRebuilt() {
        MemcachedUtil.closeClient();
        assertThrows(OFCacheException.class, () -> MemcachedUtil.set("m:client", "c"));
        // Rebuilding restores the shared client for the tests that run after this one against the
        // same static state.
        MemcachedUtil.buildClient();
        assertTrue(MemcachedUtil.set("m:client", "c"));
        assertEquals("c", MemcachedUtil.get("m:client"));
    }
}
