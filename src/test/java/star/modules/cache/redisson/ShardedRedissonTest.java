/*
 * Builds a sharded Redisson client from two addresses of the same local Redis and checks the shard
 * count and that a key keeps its client. It then takes each kind of object from a locker named
 * "test": lock, atomic long and double, semaphore, read-write lock and latch. The client is shut
 * down in finally, and the test checks afterwards that the shutdown reached the shards.
 */
package star.modules.cache.redisson;

import static org.junit.Assert.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.redisson.api.RCountDownLatch;
import org.redisson.api.RLock;
import org.redisson.api.RReadWriteLock;
import org.redisson.api.RSemaphore;

public class ShardedRedissonTest {

	@Test
	public void factoryBuildsShardsAndLockerGivesNamedObjects() throws Exception {
		ShardedRedissonClient client = ShardedRedissonClientFactoryBean.newInstance()
				.addHosts("redis://127.0.0.1:6379", "redis://localhost:6379").getObject();
		try {
			assertEquals(2, client.getSize());
			// The same key must map to the same shard client each time.
			assertSame(client.getClient("test_key"), client.getClient("test_key"));

			ShardedRedissonLocker locker = new ShardedRedissonLocker(client, "test");
			final RLock lock = locker.getLock("lock");
			lock.lock();
			// Redisson locks belong to a thread, so tryLock from a pool thread fails while this
			// thread holds the lock.
			assertFalse(CompletableFuture.supplyAsync(() -> lock.tryLock()).get());
			assertEquals(1, client.getClient("lock").getKeys().countExists("__xredissonx_test_lock"));
			lock.unlock();

			// Deleting first makes the count start at zero whatever earlier runs left, so the
			// increments give 1 and then 2.
			locker.getAtomicLong("long").delete();
			locker.getAtomicLong("long").incrementAndGet();
			assertEquals(2, locker.getAtomicLong("long").incrementAndGet());
			locker.getAtomicDouble("double").delete();
			locker.getAtomicDouble("double").addAndGet(1.5);
			assertEquals(3.0, locker.getAtomicDouble("double").addAndGet(1.5), 0.0);

			RSemaphore semaphore = locker.getSemaphore("semaphore");
			// trySetPermits sets permits only when none are set, so the delete lets it give
			// exactly one permit.
			semaphore.delete();
			semaphore.trySetPermits(1);
			assertTrue(semaphore.tryAcquire());
			assertFalse(semaphore.tryAcquire());

			final RReadWriteLock readWrite = locker.getReadWriteLock("rw");
			readWrite.writeLock().lock();
			assertFalse(CompletableFuture.supplyAsync(() -> readWrite.readLock().tryLock()).get());
			readWrite.writeLock().unlock();

			RCountDownLatch latch = locker.getCountDownLatch("latch");
			latch.trySetCount(1);
			latch.countDown();
			assertTrue(latch.await(1, TimeUnit.SECONDS));
		} finally {
			client.shutdown();
		}
		// After shutdown the client for a key reports that it is shut down.
		assertTrue(client.getClient("test_key").isShutdown());
	}
}
