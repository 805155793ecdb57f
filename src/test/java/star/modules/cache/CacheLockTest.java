package star.modules.cache;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import star.example.CacheExample;
import star.modules.cache.enumerate.BaseCacheEnum;
import star.modules.cache.enumerate.CacheResourceEnum;

public class CacheLockTest {

	private static AnnotationConfigApplicationContext context;

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext(CacheExample.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void cacheLockLoadsOnceAndDoesNotStoreNull() {
		CachesService caches = context.getBean(CachesService.class);
		final AtomicInteger loads = new AtomicInteger();
		CacheLock lock = new CacheLock(caches, 60) {
			@Override
			protected Object doGetList(BaseCacheEnum type, String key) {
				loads.incrementAndGet();
				return key.startsWith("test_none") ? null : Arrays.asList(key);
			}
		};
		caches.deleteCache(CacheResourceEnum.RESOURCE_LIST, "test_lock");
		assertEquals(Arrays.asList("test_lock"), lock.getCachedList(CacheResourceEnum.RESOURCE_LIST, "test_lock", 1));
		assertEquals(Arrays.asList("test_lock"), lock.getCachedList(CacheResourceEnum.RESOURCE_LIST, "test_lock", 1));
		assertEquals(1, loads.get());

		assertNull(lock.getCache(CacheResourceEnum.RESOURCE_LIST, "test_none"));
		assertNull(lock.getCache(CacheResourceEnum.RESOURCE_LIST, "test_none"));
		assertEquals(3, loads.get());
		assertFalse(caches.hasKey(CacheResourceEnum.RESOURCE_LIST, "test_none"));
		caches.deleteCache(CacheResourceEnum.RESOURCE_LIST, "test_lock");
	}

	@Test
	public void cacheKeyLockStoresNullLoadAsMarker() {
		CachesKeyService caches = context.getBean(CachesKeyService.class);
		final AtomicInteger loads = new AtomicInteger();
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
}
