package com.dalvidor.component.cache;

import com.google.code.yanf4j.core.impl.StandardSocketOption;
import com.dalvidor.component.cache.exception.OFCacheException;
import com.dalvidor.component.configuration.ConstantsPropertyUtil;

import java.io.IOException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.MemcachedConnector;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcachedUtil {

	private static Logger logger = LoggerFactory.getLogger(MemcachedUtil.class);

	/**
	 * memcached客户端
	 */
	private static MemcachedClient memcachedClient;

	/**
	 * 默认的超时时间，0为不超时间
	 */
	public static int DEFALUT_EXPIRETIME = 0;
	/**
	 * 默认每次操作的挂起时间
	 */
	public static int DEFALUT_TIMEOUT = 2000;

	/**
	 * 项目名称前缀
	 */
	public static boolean DEFALUT_HAS_PRE = true;
	/**
	 * key的前缀
	 */
	public static String PROJECT_NAME = "";

	/**
	 * 初始化客户端
	 */
	static {
		// A failed build is logged but not rethrown, so the class still loads with a null client,
		// and the next cache call tries to build it again.
		try {
			memcachedClient = MemcachedUtil.getMemcachedClient();
		} catch (OFCacheException e) {
			e.printStackTrace();
			logger.error("memcache 初始化失败，原因是:"+e.getMessage());
		}
	}

	/**
	 * 获取客户端
	 */
	public static MemcachedClient getMemcachedClient() throws OFCacheException {
		// Only a null client triggers a build here. A client shut down by closeClient is returned
		// as it is until buildClient is called directly.
		if (memcachedClient == null)
			MemcachedUtil.buildClient();
		return memcachedClient;
	}

	/**
	 * 设置缓存值
	 * 
	 * @param myKey
	 *            键值
	 * @param myValue
	 *            数据值
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean set(String myKey, Object myValue) throws OFCacheException {
		return set(myKey, myValue, DEFALUT_EXPIRETIME, DEFALUT_HAS_PRE);
	}

	/**
	 * 设置缓存值
	 * 
	 * @param myKey
	 *            键值
	 * @param myValue
	 *            数据值
	 * @param hasPre
	 *            是否包含项目名前缀
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean set(String myKey, Object myValue, boolean hasPre) throws OFCacheException {
		return set(myKey, myValue, DEFALUT_EXPIRETIME, hasPre);
	}

	/**
	 * 设置缓存值
	 * 
	 * @param myKey
	 *            键值
	 * @param myValue
	 *            数据值
	 * @param myExpireTime
	 *            超时时间
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean set(String myKey, Object myValue, int myExpireTime)
			throws OFCacheException {
		return set(myKey, myValue, myExpireTime, DEFALUT_HAS_PRE);
	}

	/**
	 * 设置缓存值
	 * 
	 * @param myKey
	 *            键值
	 * @param myValue
	 *            数据值
	 * @param myExpireTime
	 *            超时时间
	 * @param hasPre
	 *            是否包含项目名前缀
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean set(String myKey, Object myValue, int myExpireTime, boolean hasPre)
			throws OFCacheException {
		try {
			// 如果value为空则不放入缓存里
			if (myValue == null)
				return false;
			// A null value returns false before this point and never reaches the server. The
			// expire time is in seconds, and 0 means the entry never expires. DEFALUT_TIMEOUT is
			// the wait for a reply, in milliseconds.
			return getMemcachedClient().set(getKey(myKey, hasPre), myExpireTime, myValue,
					DEFALUT_TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			// Every failure, including a timeout, is rethrown as OFCacheException carrying only
			// the message. The cause is logged just above.
			throw new OFCacheException(e.getMessage());
		}
	}

	/**
	 * 自定义获取缓存数据
	 * 
	 * @param myKey
	 *            Key值
	 * @return T 数据类型
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static <T> T get(String myKey) throws OFCacheException {
		return get(myKey, DEFALUT_TIMEOUT, DEFALUT_HAS_PRE);
	}

	/**
	 * 自定义获取缓存数据
	 * 
	 * @param myKey
	 *            Key值
	 * @param hasPre
	 *            是否包含项目名前缀
	 * @return T 数据类型
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static <T> T get(String myKey, boolean hasPre) throws OFCacheException {
		return get(myKey, DEFALUT_TIMEOUT, hasPre);
	}

	/**
	 * 自定义获取缓存数据
	 * 
	 * @param myKey
	 *            Key值
	 * @param myTimeOut
	 *            超时时间
	 * @return T 数据类型
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static <T> T get(String myKey, int myTimeOut) throws OFCacheException {
		return get(myKey, myTimeOut, DEFALUT_HAS_PRE);
	}

	/**
	 * 自定义获取缓存数据
	 * 
	 * @param myKey
	 *            Key值
	 * @param myTimeOut
	 *            超时时间
	 * @param hasPre
	 *            是否包含项目名前缀
	 * @return T 数据类型
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static <T> T get(String myKey, int myTimeOut, boolean hasPre) throws OFCacheException {
		try {
			((MemcachedConnector) getMemcachedClient().getConnector()).findSessionByKey(myKey);
			// T is inferred from the caller, so any type mismatch shows at the caller's
			// assignment. A missing key returns null.
			return getMemcachedClient().get(getKey(myKey, hasPre), myTimeOut);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OFCacheException(e.getMessage());
		}
	}

	/**
	 * 删除memcache
	 * 
	 * @param myKey
	 *            要删除的键值
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean delete(String myKey) throws OFCacheException {
		return delete(myKey, DEFALUT_TIMEOUT, DEFALUT_HAS_PRE);
	}

	/**
	 * 删除memcache
	 * 
	 * @param myKey
	 *            要删除的键值
	 * @param hasPre
	 *            是否包含项目名前缀
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean delete(String myKey, boolean hasPre) throws OFCacheException {
		return delete(myKey, DEFALUT_TIMEOUT, hasPre);
	}

	/**
	 * 删除memcache
	 * 
	 * @param myKey
	 *            要删除的键值
	 * @param myTimeOut
	 *            超时时间
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean delete(String myKey, int myTimeOut) throws OFCacheException {
		return delete(myKey, myTimeOut, DEFALUT_HAS_PRE);
	}

	/**
	 * 删除memcache
	 * 
	 * @param myKey
	 *            要删除的键值
	 * @param myTimeOut
	 *            超时时间
	 * @param hasPre
	 *            是否包含项目名前缀
	 * @return 执行是否成功
	 * @throws OFCacheException
	 *             执行异常
	 */
	public static boolean delete(String myKey, int myTimeOut, boolean hasPre)
			throws OFCacheException {
		try {
			return getMemcachedClient().delete(getKey(myKey, hasPre), myTimeOut);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OFCacheException(e.getMessage());
		}
	}

	/**
	 * 根据前缀获取KEY
	 */
	private static String getKey(String myKey, boolean hasPre) {
		// The prefix is joined with no separator, so "shop" and "user1" give the key "shopuser1".
		// PROJECT_NAME stays "" until buildClient reads a non-blank project.name.
		return (hasPre ? PROJECT_NAME + myKey : myKey);
	}

	/**
	 * 连接初始化
	 * 
	 * @throws OFCacheException
	 */
	public synchronized static void buildClient() throws OFCacheException {
		// Runs under the class lock and rechecks the field, so concurrent callers build at most
		// one client. A shut-down client is also replaced here.
		if ((memcachedClient == null) || memcachedClient.isShutdown()) {
			MemcachedClientBuilder builder = new XMemcachedClientBuilder(
					AddrUtil.getAddresses(ConstantsPropertyUtil
							.getConstantsValue("memcached.server.addresses")));
			builder.setConnectionPoolSize(ConstantsPropertyUtil.getConstantsConfig().getInt(
					"memcached.server.poolSize"));
			builder.setCommandFactory(new BinaryCommandFactory());

			// False keeps Nagle's algorithm on, so small writes may be batched.
			builder.setSocketOption(StandardSocketOption.TCP_NODELAY, false);
			// Ketama consistent hashing moves only a small share of keys when a server is added or
			// removed.
			builder.setSessionLocator(new KetamaMemcachedSessionLocator());
			// Values larger than 1024 bytes after serialization are compressed by the transcoder
			// before they are sent.
			builder.getTranscoder().setCompressionThreshold(1024);

			// The prefix is set before the client is built, so it stays in effect even when
			// build() fails.
			String projectName = ConstantsPropertyUtil.getConstantsConfig().getString("project.name");
			if (StringUtils.isNotBlank(projectName)) {
				PROJECT_NAME = projectName;
			}
			System.out.println("buildClient:  "
					+ builder
					+ " poolSzie:"
					+ ConstantsPropertyUtil.getConstantsConfig().getInt(
							"memcached.server.poolSize")
					+ "   addresses:"
					+ ConstantsPropertyUtil.getConstantsValue("memcached.server.addresses")
					+ "   projectName:" + PROJECT_NAME);
			try {
				memcachedClient = builder.build();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new OFCacheException(e.getMessage());
			}
		}
	}

	/**
	 * 关闭连接
	 */
	public static void closeClient() {
		// After shutdown the field is left set, so later calls get the closed client.
		if ((memcachedClient != null) && !memcachedClient.isShutdown()) {
			try {
				memcachedClient.shutdown();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
