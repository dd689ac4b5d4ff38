/*
 * Wraps Redis access behind static methods that share one lazily built JedisPool, configured from
 * ConstantsPropertyUtil properties that override fallback defaults. The static initializer builds
 * the pool when the class loads. Each data method then borrows a connection through
 * getRedisClient, runs one or a few Jedis commands, turns any failure into an OFCacheException,
 * and hands the connection back in a finally block via release. getJedisPool and jedisPoolReset
 * are synchronized, so a reset and a lazy rebuild cannot interleave. getJedisClient skips the pool
 * and opens a standalone connection.
 */
package com.dalvidor.component.cache;

import com.dalvidor.component.cache.exception.OFCacheException;
import com.dalvidor.component.configuration.ConstantsPropertyUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisUtil {
	private static Logger logger = LoggerFactory.getLogger(RedisUtil.class);

	//Jedis连接池定义
	private static JedisPool jp = null;

	/**
	 * Status reply Redis sends for a successful SET; set compares against it to produce its
	 * boolean.
	 */
	public static String OK = "OK";

	private static RedisUtil redisUtil = new RedisUtil();
	
	/**
	 * Socket timeout in milliseconds passed to the JedisPool constructor unless redis.pool.timeout
	 * is configured.
	 */
	private static int DEFAULT_TIMEOUT = 3000;
	private static int DEFAULT_MAXACTIVE = 100;//最大活动连接数
	private static int DEFAULT_MAXIDLE = 30;//最大空闲连接数
	private static int DEFAULT_MINIDLE = 1 ;//最小空闲连接数
	private static long DEFAULT_MAXWAITTIME = 5000L;//最大等待时间
	/**
	 * Database index selected by both pooled and direct connections when redis.dbIndex is absent.
	 */
	private static int DEFAULT_DBINDEX = 0;
	/**
	 * Connections are validated when returned rather than when borrowed, and idle ones are checked
	 * by the evictor.
	 */
	private static boolean DEFAULT_TESTONRETURN = true;
	private static boolean DEFAULT_TESTONBORROW = false;
	private static boolean DEFAULT_TESTWHILEIDLE = true;
	
	/**
	 * 每次空闲检查的实例数
	 */
	private static int DEFAULT_NUMTESTSPEREVICTIONRUN = -1;
	/**
	 * 连接最小的空闲时间，达到此值后空闲的连接可能会被移除
	 */
	private static int DEFAULT_MINEVICTABLEIDLETIMEMILLIS = 1 * 60 * 1000;
	/**
	 * 每次空闲检查时间间隔
	 */
	private static int DEFAULT_TIMEBETWEENEVICTIONRUNSMILLIS = 30 * 1 * 1000;

	/**
	 * Property keys read through ConstantsPropertyUtil; the pool ones are optional, while
	 * redis.host and redis.port are read with no fallback.
	 */
	private static String REDIS_POOL_MAXACTIVE = "redis.pool.maxActive";

	private static String REDIS_POOL_MAXIDLE = "redis.pool.maxIdle";

	private static String REDIS_POOL_MAXWAITTIME = "redis.pool.maxWaitTime";
	
	private static String REDIS_POOL_TIMEOUT = "redis.pool.timeout";

	private static String REDIS_HOST = "redis.host";

	private static String REDIS_PORT = "redis.port";
	
	private static String REDIS_DBINDEX = "redis.dbIndex";

	private static String REDIS_AUTH = "redis.auth";

	/**
	 * 初始化jedis连接池
	 */
	static {
		// Runs at class load, so a missing or non-numeric redis.port fails class initialization.
		jp = getJedisPool();
	}
	
	/**
	 * 直接获取jedis客户端连接
	 */
	public static Jedis getJedisClient(){
		// Opens a fresh connection outside the pool: it reads host and port, applies the optional
		// password and database index, then selects the database. The caller is responsible for
		// closing it, since nothing in this class keeps track of it.
		String host = ConstantsPropertyUtil.getConstantsValue(REDIS_HOST);
		int port = Integer.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_PORT));
		String auth = "" ;
		int dbindex = DEFAULT_DBINDEX;
		
		System.out.println("host:"+host);
		// A property that is absent or empty leaves auth at its initial value, so the later check
		// sends no AUTH.
		if (ConstantsPropertyUtil.getConstantsValue(REDIS_AUTH) != null && !ConstantsPropertyUtil.getConstantsValue(REDIS_AUTH).equals("")) {
			auth = ConstantsPropertyUtil.getConstantsValue(REDIS_AUTH);
		}
		if (ConstantsPropertyUtil.getConstantsValue(REDIS_DBINDEX) != null) {
			dbindex = Integer.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_DBINDEX));
		}
		
		Jedis jedis = new Jedis(host,port);
		if (!auth.equals("")) {
			jedis.auth(auth);
		}
		// SELECT runs on every new connection because a Redis connection starts on database 0.
		jedis.select(dbindex);
		
		return jedis;

	}

	/**
	 * Borrows a pooled connection and asks EXISTS. The connection goes back to the pool even when
	 * the call throws, and any failure becomes an OFCacheException carrying the original message.
	 */
	public static boolean existsKey(String key) {
		Jedis jd = null;
		boolean r = false;
		try {
			jd = getRedisClient();
			r = jd.exists(key);
		} catch(Exception e) {
			e.printStackTrace();
			throw new OFCacheException("Redis error:" + e.getMessage());
		} finally {
			release(jd);
		}
		return r;
	}

	public static boolean del(String key) {
		Jedis jd = null;
		long r = 0L;
		try {
			jd = getRedisClient();
			r = jd.del(key);
		} catch(Exception e) {
			e.printStackTrace();
			throw new OFCacheException("Redis error:" + e.getMessage());
		} finally {
			release(jd);
		}

		// DEL returns how many keys it removed, so for one key this is 1 when something was
		// deleted and 0 when the key did not exist.
		return 0L != r;
	}

	public static boolean set(String key, String value) {
		// -1 means no expiry; every timeout overload below uses the same convention.
		return set(key, value, -1);
	}

	public static boolean set(String key, String value, int timeout) {
		Jedis jd = null;
		String r = "";

		try {
			jd = getRedisClient();
			// SET and EXPIRE are separate commands, so if EXPIRE throws, the value stays stored
			// without a TTL while the method still throws. The timeout is in seconds, so 600 keeps
			// the key for ten minutes.
			r = jd.set(key, value);
			if (timeout != -1) {
				jd.expire(key, timeout);
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw new OFCacheException("set 失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		// True only when Redis answered OK.
		return OK.equals(r);
	}

	public static String get(String key) {
		Jedis jd = null;
		String s = null;
		try {
			jd = getRedisClient();
			// A missing key yields null, which is returned as is.
			s = jd.get(key);
		} catch(Exception e) {
			e.printStackTrace();
			throw new OFCacheException("get 失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}

		return s;
	}
	
	/**
	 * Builds the pool on first use and returns the cached one afterwards. Synchronization keeps
	 * two threads from both seeing jp as null and creating two pools. Each optional property
	 * replaces its default only when non-null; for example, redis.pool.maxActive=200 replaces 100.
	 */
	public static synchronized JedisPool getJedisPool() {
		if (jp == null) {
			JedisPoolConfig config = new JedisPoolConfig();
			int maxActive = DEFAULT_MAXACTIVE;
			int maxidle = DEFAULT_MAXIDLE;
			long maxwaittime = DEFAULT_MAXWAITTIME;
			int timeout = DEFAULT_TIMEOUT;
			int dbindex = DEFAULT_DBINDEX;
			String auth = null ;
			
			if (ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_MAXACTIVE) != null) {
				maxActive = Integer.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_MAXACTIVE));
			}
			if (ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_MAXIDLE) != null) {
				maxidle = Integer.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_MAXIDLE));
			}
			if (ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_MAXWAITTIME) != null) {
				maxwaittime = Long.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_MAXWAITTIME));
			}
			if (ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_TIMEOUT) != null) {
				timeout = Integer.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_POOL_TIMEOUT));
			}
			String host = ConstantsPropertyUtil.getConstantsValue(REDIS_HOST);
			int port = Integer.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_PORT));
			if (ConstantsPropertyUtil.getConstantsValue(REDIS_AUTH) != null && !ConstantsPropertyUtil.getConstantsValue(REDIS_AUTH).equals("")) {
				auth = ConstantsPropertyUtil.getConstantsValue(REDIS_AUTH);
			}
			if (ConstantsPropertyUtil.getConstantsValue(REDIS_DBINDEX) != null) {
				dbindex = Integer.valueOf(ConstantsPropertyUtil.getConstantsValue(REDIS_DBINDEX));
			}

			config.setMaxActive(maxActive);
			config.setMaxIdle(maxidle);
			config.setMinIdle(DEFAULT_MINIDLE);
			config.setMaxWait(maxwaittime);
			config.setTestOnReturn(DEFAULT_TESTONRETURN);
			config.setTestOnBorrow(DEFAULT_TESTONBORROW);
			config.setTestWhileIdle(DEFAULT_TESTWHILEIDLE);
			// A negative value makes each eviction run test a share of the idle connections; with
			// -1 every idle connection is examined on each 30-second run.
			config.setNumTestsPerEvictionRun(DEFAULT_NUMTESTSPEREVICTIONRUN);
			// Idle connections older than one minute become eligible for eviction, while minIdle
			// keeps at least one alive.
			config.setMinEvictableIdleTimeMillis(DEFAULT_MINEVICTABLEIDLETIMEMILLIS);
			config.setTimeBetweenEvictionRunsMillis(DEFAULT_TIMEBETWEENEVICTIONRUNSMILLIS);
			logger.info("JedisPool init ... "+"maxActive:"+maxActive+"  maxidle:"+maxidle+"  maxwaittime:"+maxwaittime);
			System.out.println("JedisPool init ..."+"host:"+host+"  port:"+ port+ "  maxActive:"+maxActive+"  maxidle:"+maxidle+"  maxwaittime:"+maxwaittime+"  timeout:"+timeout);
			jp = new JedisPool(config, host, port, timeout, auth, dbindex);
			logger.info("JedisPool init success！！！");
		}

		return jp;
	}
	
	/**
	 * 重置连接池
	 */
	public static synchronized void jedisPoolReset(){
		// Destroy errors are only logged, so the pool is still cleared and rebuilt from freshly
		// read properties.
		try {
			if(jp!=null){
				jp.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("重置jedis连接池出错，原因是："+e.getMessage());
		}
		// Clearing jp is what makes getJedisPool build a new pool instead of returning the
		// destroyed one.
		jp = null;
		getJedisPool();
	}
	
	/**
	 * 销毁redis连接池
	 */
	public static void destroy(){
		// Errors during shutdown are printed and swallowed, so callers never see them.
		try {
			if (jp != null) {
				jp.destroy();
				logger.info("redis pool destroy!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static Jedis getRedisClient() {
		// Goes through getJedisPool rather than jp, so a cleared pool is rebuilt lazily.
		// getResource waits up to maxWaitTime when all maxActive connections are lent out.
		return getJedisPool().getResource();
	}
	
	public static long getStackSize(String key) {
		Jedis jd = null;
		long r = 0L;
		try {
			jd = getRedisClient();
			// LLEN returns 0 for a missing key, so an empty list and a nonexistent one look the
			// same.
			r = jd.llen(key);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getStackSize 出错，原因是:"+e.getMessage());
			throw new OFCacheException("getStackSize 失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return r;
	}
	
	public static boolean pushStack(String key , String value) {
		Jedis jd = null;
		long r = 0L;
		try {
			jd = getRedisClient();
			// LPUSH adds at the head and RPOP takes from the tail, so together pushStack and
			// popStack work first in, first out: pushing a, b, c pops a first.
			r = jd.lpush(key, value);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("push 出错，原因是:"+e.getMessage());
			throw new OFCacheException("push 失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		// LPUSH answers with the new list length, which is at least 1 after a successful push.
		return r > 0;
	}
	
	public static String popStack(String key) {
		Jedis jd = null;
		String s = null;
		try {
			jd = getRedisClient();
			// Null when the list is empty or absent.
			s = jd.rpop(key);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("pop 出错，原因是:" + e.getMessage());
			throw new OFCacheException("pop 失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return s;
	}
	
	public static void setMap(String key, Map<String, String> map) {
		setMap(key,map,-1);
	}
	
	public static void setMap(String key, Map<String, String> map, int timeout) {
		Jedis jd = null;
		try {
			// A null or empty map skips Redis entirely; jd stays null, which release tolerates.
			if (map != null && !map.isEmpty()) {
				jd = getRedisClient();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// One HSET per entry, so an error midway leaves the earlier fields written;
					// EXPIRE then applies to the whole hash, not to single fields.
					jd.hset(key, entry.getKey(), entry.getValue());
				}
				if(timeout!=-1){
					jd.expire(key, timeout) ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("setMap出错，原因是:"+e.getMessage());
			throw new OFCacheException("写入失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
	}
	
	public static Map<String, String> getMap(String key) {
		Map<String,String> map = new HashMap<String,String>();
		Jedis jd = null;
		try {
			jd = getRedisClient();
			// HGETALL on a missing key yields an empty map, so callers do not get null here.
			map = jd.hgetAll(key);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getMap出错，原因是:"+e.getMessage());
			throw new OFCacheException("getMap失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return map;
	}
	
	public static boolean containsKeyInMap(String key, String keyInMap) {
		boolean r = false;
		Jedis jd = null;
		try {
			jd = getRedisClient();
			// HEXISTS is false both when the hash is missing and when the field is missing.
			r = jd.hexists(key, keyInMap);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("containsKeyInMap出错，原因是:"+e.getMessage());
			throw new OFCacheException("containsKeyInMap失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return r ;
	}
	
	public static Set<String> getKeysInMap(String key) {
		Jedis jd = null;
		Set<String> keySet = new HashSet<String>();
		try {
			jd = getRedisClient();
			// HKEYS on a missing key yields an empty set.
			keySet = jd.hkeys(key);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getKeysInMap出错，原因是:"+e.getMessage());
			throw new OFCacheException("getKeysInMap失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return keySet ;
	}
	
	public static Set<String> delkeyInMap(String key) {
		Jedis jd = null;
		Set<String> keySet = new HashSet<String>();
		try {
			jd = getRedisClient();
		    keySet = jd.hkeys(key);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("delkeyInMap出错，原因是:"+e.getMessage());
			throw new OFCacheException("delkeyInMap失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return keySet ;
	}
	
	/**
	 * Returns a borrowed connection to the current pool. The null checks let every finally block
	 * call it unconditionally, even when borrowing failed. Errors are logged, never thrown, so
	 * they cannot mask the exception from the try block.
	 */
	public static void release(Jedis jd) {
		try {
			if ((null != jp) && (null != jd)) {
				jp.returnResource(jd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Selects database 0, and the finally makes sure the connection is then marked broken even if
	 * SELECT throws, so the pool discards it instead of lending it again.
	 */
	public static void destroy(Jedis jd) {
		try {
			if ((null != jp) && (null != jd)) {
				try {
					jd.select(0);
				} finally {
					jp.returnBrokenResource(jd);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
	
	public static void sAdd(String key, Set<String> set) {
		sAdd(key,set,-1);
	}
	
	public static void sAdd(String key, String value) {
		sAdd(key,value,-1);
	}
	
	public static void sAdd(String key,String ... values) {
		sAdd(key,-1,values);
	}
	
	/**
	 * Each value is a separate SADD, so duplicates among values are simply absorbed by the set.
	 * With zero values, no SADD is sent, but a timeout other than -1 still sends EXPIRE.
	 */
	public static void sAdd(String key, int timeout, String ... values) {
		Jedis jd = null;
		try {
			jd = getRedisClient();
			for(String value : values){
				jd.sadd(key, value);
			}
			if(timeout!=-1){
				jd.expire(key, timeout) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sAdd出错，原因是:" + e.getMessage());
			throw new OFCacheException("sAdd失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
	}
	
	public static void sAdd(String key, Set<String> set, int timeout) {
		Jedis jd = null;
		try {
			// A null or empty set skips Redis entirely, so no EXPIRE is sent either.
			if (set != null && !set.isEmpty()) {
				jd = getRedisClient();
				for (String value : set) {
					jd.sadd(key, value);
				}
				if(timeout!=-1){
					jd.expire(key, timeout) ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sAdd出错，原因是:"+e.getMessage());
			throw new OFCacheException("sAdd失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
	}
	
	public static void sAdd(String key, String value, int timeout) {
		Jedis jd = null;
		try {
			jd = getRedisClient();
			jd.sadd(key, value);
			if(timeout!=-1){
				jd.expire(key, timeout) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sAdd出错，原因是:"+e.getMessage());
			throw new OFCacheException("sAdd失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
	}
	
	public static Set<String> sMembers(String key) {
		Set<String> set = new HashSet<String>();
		Jedis jd = null;
		try {
			jd = getRedisClient();
			set = jd.smembers(key);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sMembers出错，原因是:"+e.getMessage());
			throw new OFCacheException("sMembers失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return set;
	}
	
	public static boolean sRem(String key, String value) {
		boolean b = false;
		Jedis jd = null;
		try {
			jd = getRedisClient();
			jd.srem(key, value);
			b=true ;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sRem出错，原因是:"+e.getMessage());
			throw new OFCacheException("sRem失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return b;
	}
	
	public static boolean sIsMember(String key, String value) {
		boolean b = false;
		Jedis jd = null;
		try {
			jd = getRedisClient();
			// SISMEMBER is false for a missing key as well as a missing member.
			b = jd.sismember(key, value);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sIsMember出错，原因是:"+e.getMessage());
			throw new OFCacheException("sIsMember失败，原因是:" + e.getMessage());
		} finally {
			release(jd);
		}
		return b;
	}
	

	/**
	 * The only instance method; it destroys the shared static pool and logs any error instead of
	 * throwing.
	 */
	public void closeJedisPool() {
		if (jp != null) {
			try {
				jp.destroy();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}	

}
