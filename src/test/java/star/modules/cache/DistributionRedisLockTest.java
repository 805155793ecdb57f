package star.modules.cache;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import star.example.CacheExample;

public class DistributionRedisLockTest {

	@Test
	public void lockIsHeldForItsTimeoutAndReleasedByIdentifier() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CacheExample.class);
		try {
			DistributionRedisLock lock = context.getBean(DistributionRedisLock.class);
			String first = lock.acquireLockWithTimeout("test_lock", 100, 500);
			assertNotNull(first);
			assertNull(lock.acquireLockWithTimeout("test_lock", 100, 500));
			assertFalse(lock.releaseLock("test_lock", "wrong"));
			assertTrue(lock.releaseLock("test_lock", first));

			String second = lock.acquireLockWithTimeout("test_lock", 100, 500);
			assertNotNull(second);
			Thread.sleep(600);
			String third = lock.acquireLockWithTimeout("test_lock", 100, 500);
			assertNotNull(third);
			assertFalse(lock.releaseLock("test_lock", second));
			assertTrue(lock.releaseLock("test_lock", third));
		} finally {
			context.close();
		}
	}
}
