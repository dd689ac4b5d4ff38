/*
 * Checks RedisUtil against a live Redis server: strings with expiry, lists, hashes, sets, the
 * direct Jedis client and the shared JedisPool. Several tests change redis.* settings in the
 * shared constants configuration at run time and call jedisPoolReset so the pool is rebuilt from
 * them. Each of these restores the settings and resets again in a finally block, so later tests
 * see the defaults. Keys are deleted before use so that data left by an earlier run cannot skew
 * the assertions.
 */
package com.dalvidor.component.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Test;

import com.dalvidor.component.configuration.ConstantsPropertyUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** Runs against the Redis server on 127.0.0.1:6379. */
public class RedisUtilTest {

    @Test
    public void stringsSetGetExistAndDelete() throws InterruptedException {
        // Clears any leftover value; the result is ignored because the key may not exist.
        RedisUtil.del("r:string");
        assertTrue(RedisUtil.set("r:string", "v"));
        assertEquals("v", RedisUtil.get("r:string"));
        assertTrue(RedisUtil.existsKey("r:string"));
        assertTrue(RedisUtil.del("r:string"));
        assertFalse(RedisUtil.existsKey("r:string"));
        assertFalse(RedisUtil.del("r:string"));
        // The third argument is an expiry of 1 that the 2-second sleep outlasts, so the key is
        // gone afterwards.
        assertTrue(RedisUtil.set("r:string", "v", 1));
        Thread.sleep(2000);
        assertNull(RedisUtil.get("r:string"));
    }

    @Test
    public void listPopsInPushOrder() {
        RedisUtil.del("r:list");
        assertTrue(RedisUtil.pushStack("r:list", "first"));
        assertTrue(RedisUtil.pushStack("r:list", "second"));
        assertEquals(2, RedisUtil.getStackSize("r:list"));
        // Pops come back in push order, first then second, and an empty list yields null.
        assertEquals("first", RedisUtil.popStack("r:list"));
        assertEquals("second", RedisUtil.popStack("r:list"));
        assertNull(RedisUtil.popStack("r:list"));
    }

    @Test
    public void hashWriteAndRead() {
        RedisUtil.del("r:hash");
        Map<String, String> map = new HashMap<String, String>();
        map.put("f1", "v1");
        map.put("f2", "v2");
        RedisUtil.setMap("r:hash", map);
        assertEquals(map, RedisUtil.getMap("r:hash"));
        assertTrue(RedisUtil.containsKeyInMap("r:hash", "f1"));
        assertFalse(RedisUtil.containsKeyInMap("r:hash", "f3"));
        assertEquals(map.keySet(), RedisUtil.getKeysInMap("r:hash"));
        // delkeyInMap returns the hash's field names, the same set that getKeysInMap gave.
        assertEquals(map.keySet(), RedisUtil.delkeyInMap("r:hash"));
        RedisUtil.del("r:empty");
        // Writing an empty map creates no key, as existsKey shows.
        RedisUtil.setMap("r:empty", new HashMap<String, String>());
        assertFalse(RedisUtil.existsKey("r:empty"));
    }

    @Test
    public void setAddFormsMembershipAndRemove() throws InterruptedException {
        RedisUtil.del("r:set");
        RedisUtil.sAdd("r:set", "a");
        RedisUtil.sAdd("r:set", "b", "c");
        RedisUtil.sAdd("r:set", Collections.singleton("d"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "d")), RedisUtil.sMembers("r:set"));
        assertTrue(RedisUtil.sIsMember("r:set", "a"));
        assertTrue(RedisUtil.sRem("r:set", "a"));
        assertFalse(RedisUtil.sIsMember("r:set", "a"));
        // With a leading int, sAdd also sets an expiry of 1 on the key, so after 2 seconds the
        // whole set is gone, not just e.
        RedisUtil.sAdd("r:set", 1, "e");
        Thread.sleep(2000);
        assertFalse(RedisUtil.existsKey("r:set"));
    }

    @Test
    public void directClientReadsPooledWrite() {
        RedisUtil.set("r:direct", "d");
        // The direct client reads the value written through the pooled set, so both reach the same
        // server and database; it is closed with disconnect in the finally block.
        Jedis jedis = RedisUtil.getJedisClient();
        try {
            assertEquals("d", jedis.get("r:direct"));
        } finally {
            jedis.disconnect();
        }
    }

    @Test
    public void directClientSendsRedisAuth() {
        Jedis admin = new Jedis("127.0.0.1", 6379);
        // Turns on a server password and gives RedisUtil the same one through redis.auth; ping
        // answers PONG only if getJedisClient authenticated. The finally block clears both so the
        // other tests run without a password.
        admin.configSet("requirepass", "secret");
        ConstantsPropertyUtil.getConstantsConfig().setProperty("redis.auth", "secret");
        try {
            Jedis jedis = RedisUtil.getJedisClient();
            assertEquals("PONG", jedis.ping());
            jedis.disconnect();
        } finally {
            ConstantsPropertyUtil.getConstantsConfig().clearProperty("redis.auth");
            admin.configSet("requirepass", "");
            admin.disconnect();
        }
    }

    @Test
    public void poolAndDirectClientUseRedisDbIndex() {
        ConstantsPropertyUtil.getConstantsConfig().setProperty("redis.dbIndex", "1");
        // Rebuilds the pool so it picks up database index 1; the direct client must select the
        // same index to see the pooled write.
        RedisUtil.jedisPoolReset();
        Jedis jedis = RedisUtil.getJedisClient();
        try {
            jedis.del("r:db");
            RedisUtil.set("r:db", "one");
            assertEquals("one", jedis.get("r:db"));
        } finally {
            ConstantsPropertyUtil.getConstantsConfig().clearProperty("redis.dbIndex");
            RedisUtil.jedisPoolReset();
            jedis.disconnect();
        }
    }

    @Test
    public void poolIsKeptResetAndSurvivesBrokenConnection() {
        JedisPool pool = RedisUtil.getJedisPool();
        // getJedisPool hands out one instance until jedisPoolReset replaces it.
        assertSame(pool, RedisUtil.getJedisPool());
        RedisUtil.jedisPoolReset();
        assertNotSame(pool, RedisUtil.getJedisPool());
        // destroy and release each take a connection just borrowed from the pool, and the pool
        // must still serve set and get afterwards.
        RedisUtil.destroy(RedisUtil.getJedisPool().getResource());
        RedisUtil.release(RedisUtil.getJedisPool().getResource());
        assertTrue(RedisUtil.set("r:pool", "p"));
        assertEquals("p", RedisUtil.get("r:pool"));
    }

    @Test
    public void destroyReturnsTheSlotOfAKilledConnection() {
        PropertiesConfiguration config = ConstantsPropertyUtil.getConstantsConfig();
        // With a pool of one connection, set can only succeed if destroy gives back the slot of
        // the connection the server killed.
        config.setProperty("redis.pool.maxActive", "1");
        config.setProperty("redis.pool.maxWaitTime", "500");
        RedisUtil.jedisPoolReset();
        try {
            Jedis jd = RedisUtil.getJedisPool().getResource();
            Jedis admin = new Jedis("127.0.0.1", 6379);
            // Kills the borrowed connection on the server side by matching its local port.
            admin.clientKill("127.0.0.1:" + jd.getClient().getSocket().getLocalPort());
            admin.disconnect();
            RedisUtil.destroy(jd);
            assertTrue(RedisUtil.set("r:pool", "p"));
        } finally {
            config.clearProperty("redis.pool.maxActive");
            config.clearProperty("redis.pool.maxWaitTime");
            RedisUtil.jedisPoolReset();
        }
    }
}
