/*
 * One Spring context built from CacheExample serves every test in the class, so a Redis at
 * redis.address must be running. The tests store entries through CachesService and
 * CachesKeyService, then check values and expiries. ttl reads expiries straight from the pool. The
 * tests also check the list loaders of CacheLock and CacheKeyLock and the hold timeout of
 * DistributionRedisLock. Keys start with "test_" and are deleted at the end of each test.
 */
package star.modules.cache;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.ShardedJedis;
import star.example.CacheExample;
import star.modules.cache.enumerate.BaseCacheEnum;
import star.modules.cache.enumerate.CacheResourceEnum;

public class CacheBeansTest {

	private static AnnotationConfigApplicationContext context;

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext(CacheExample.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/**
	 * key must be the stored form "anchor:key"; Redis answers -1 for a key with no expiry and -2
	 * for a missing key.
	 */
	private long ttl(String key) {
		ShardedJedis conn = context.getBean(JedisPool.class).getResource();
		try {
			return conn.ttl(key);
		} finally {
			conn.close();
		}
	}

	@Test
	public void putsReadsAndDeletes() throws Exception {
		CachesService caches = context.getBean(CachesService.class);
		CacheResourceEnum type = CacheResourceEnum.RESOURCE;
		caches.putInCache(type, "test_default", "value");
		assertEquals("value", caches.getFromCache(type, "test_default"));
		// The default expiry is expected to be above 170 seconds; the margin allows for time
		// passing since the put.
		assertTrue(ttl("resource:test_default") > 170);
		caches.putNoTimeInCache(CacheResourceEnum.RESOURCE_LIST, "test_list", Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b"), caches.getListFromCache(CacheResourceEnum.RESOURCE_LIST, "test_list"));
		// -1: putNoTimeInCache leaves the entry without an expiry.
		assertEquals(-1, ttl("resource_list:test_list"));
		caches.putInCache(type, "test_short", "value", 1);
		assertTrue(caches.hasKey(type, "test_short"));
		// 1.5 seconds outlasts the 1-second expiry set above.
		Thread.sleep(1500);
		assertFalse(caches.hasKey(type, "test_short"));
		assertNull(caches.getFromCache(type, "test_short"));
		// A null value is kept as an entry, so the key exists while the read gives null.
		caches.putInCache(type, "test_short", null);
		assertTrue(caches.hasKey(type, "test_short"));
		assertNull(caches.getFromCache(type, "test_short"));

		caches.deleteCache(type, "test_default");
		caches.deleteCache(type, "test_short");
		// A plain anchor string reaches the same key as RESOURCE_LIST.
		caches.deleteCache("resource_list", "test_list");
		assertFalse(caches.hasKey(type, "test_default"));
		assertFalse(caches.hasKey(CacheResourceEnum.RESOURCE_LIST, "test_list"));
	}

	@Test
	public void keyServiceStoresNullAsMarker() {
		CachesKeyService caches = context.getBean(CachesKeyService.class);
		// getFromCache hides the stored marker as null, while getFromCacheNullValue returns
		// CACHEVALUE_NULL_STR; the expiry is expected to be at most CACHEVALUE_NULL_CACHETIME even
		// though 300 was asked.
		caches.putInCache(CacheResourceEnum.RESOURCE, "test_null", null, 300);
		assertNull(caches.getFromCache(CacheResourceEnum.RESOURCE, "test_null"));
		assertTrue(caches.hasKey(CacheResourceEnum.RESOURCE, "test_null"));
		assertEquals(CachesKeyService.CACHEVALUE_NULL_STR, caches.getFromCacheNullValue(CacheResourceEnum.RESOURCE, "test_null"));
		assertTrue(ttl("resource:test_null") <= CachesKeyService.CACHEVALUE_NULL_CACHETIME);
		caches.deleteCache(CacheResourceEnum.RESOURCE, "test_null");
	}

	@Test
	public void enumFindsConstantByAnchor() {
		// get on any constant looks up by anchor; an empty or unknown anchor gives null.
		assertEquals(CacheResourceEnum.RESOURCE_LIST, CacheResourceEnum.RESOURCE.get("resource_list"));
		assertNull(CacheResourceEnum.RESOURCE.get(""));
		assertNull(CacheResourceEnum.RESOURCE.get("unknown"));
	}

	@Test
	public void cacheLockLoadsOnceAndDoesNotStoreNull() {
		CachesService caches = context.getBean(CachesService.class);
		final AtomicInteger loads = new AtomicInteger();
		CacheLock lock = new CacheLock(caches, 60) {
			@Override
			protected Object doGetList(BaseCacheEnum type, String key) {
				loads.incrementAndGet();
				// Keys starting with test_none load null, so the loader can be tested with nothing
				// to cache.
				return key.startsWith("test_none") ? null : Arrays.asList(key);
			}
		};
		caches.deleteCache(CacheResourceEnum.RESOURCE_LIST, "test_lock");
		assertEquals(Arrays.asList("test_lock"), lock.getCachedList(CacheResourceEnum.RESOURCE_LIST, "test_lock", 1));
		assertEquals(Arrays.asList("test_lock"), lock.getCachedList(CacheResourceEnum.RESOURCE_LIST, "test_lock", 1));
		// The second call is served from the cache, so only one load ran.
		assertEquals(1, loads.get());

		assertNull(lock.getCache(CacheResourceEnum.RESOURCE_LIST, "test_none"));
		assertNull(lock.getCache(CacheResourceEnum.RESOURCE_LIST, "test_none"));
		// A null load is not stored, so each getCache reloads: 1 earlier load plus 2 here gives 3.
		assertEquals(3, loads.get());
		assertFalse(caches.hasKey(CacheResourceEnum.RESOURCE_LIST, "test_none"));
		caches.deleteCache(CacheResourceEnum.RESOURCE_LIST, "test_lock");
	}

	@Test
	public void cacheKeyLockStoresNullLoadAsMarker() {
		CachesKeyService caches = context.getBean(CachesKeyService.class);
		final AtomicInteger loads = new AtomicInteger();
		// Over CachesKeyService a null load is stored as the marker, so the second getCache does
		// not reload and loads stays at 1.
		CacheKeyLock lock = new CacheKeyLock(caches) {
			@Override
			protected Object doGetList(BaseCacheEnum type, String key) {
				loads.incrementAndGet();
				return null;
			}
		};
		caches.deleteCache(CacheResourceEnum.RESOURCE, "test_keylock");
		assertNull(lock.getCache(CacheResourceEnum.RESOURCE, "test_keylock"));
		assertNull(lock.getCache(CacheResourceEnum.RESOURCE, "test_keylock"));
		assertEquals(1, loads.get());
		assertEquals(CachesKeyService.CACHEVALUE_NULL_STR, caches.getFromCacheNullValue(CacheResourceEnum.RESOURCE, "test_keylock"));
		caches.deleteCache(CacheResourceEnum.RESOURCE, "test_keylock");
	}

	@Test
	public void lockIsHeldForItsTimeoutAndReleasedByIdentifier() throws Exception {
		DistributionRedisLock lock = context.getBean(DistributionRedisLock.class);
		String first = lock.acquireLockWithTimeout("test_lock", 100, 500);
		assertNotNull(first);
		// The lock is held for 500 ms, so a second take within that time is expected to give null.
		assertNull(lock.acquireLockWithTimeout("test_lock", 100, 500));
		assertFalse(lock.releaseLock("test_lock", "wrong"));
		assertTrue(lock.releaseLock("test_lock", first));

		String second = lock.acquireLockWithTimeout("test_lock", 100, 500);
		assertNotNull(second);
		// After 600 ms the 500 ms hold has run out, so a new take succeeds and the earlier
		// identifier no longer releases it.
		Thread.sleep(600);
		String third = lock.acquireLockWithTimeout("test_lock", 100, 500);
		assertNotNull(third);
		assertFalse(lock.releaseLock("test_lock", second));
		assertTrue(lock.releaseLock("test_lock", third));
	}
}
