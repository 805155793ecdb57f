/*
 * Hands out Redisson locks, semaphores, latches and atomic numbers from a sharded client, sending
 * each to a server chosen by its name. Every key carries a prefix built from a fixed marker and
 * the locker's lockName, so lockers with different lockNames never share a key. A client must be
 * supplied, through the constructor or the setter, before any getter is called.
 */
package star.modules.cache.redisson;

import org.redisson.api.RAtomicDouble;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RCountDownLatch;
import org.redisson.api.RLock;
import org.redisson.api.RReadWriteLock;
import org.redisson.api.RSemaphore;

/**
 * Provides redisson based locks on a sharded client.
 * 
 * Semaphore;
 * 
 * CountDownLatch;
 * 
 * Lock;
 * 
 * ReadWriteLock;
 * 
 * AtomicLong, AtomicDouble;
 * 
 * All names are prefixed with the lockName, so each kind of locker should use
 * its own well-defined lockName.
 *
 */
public class ShardedRedissonLocker {

	public static final String PREFIX = "__xredissonx_";

	private ShardedRedissonClient client;

	private String lockName = "default";

	// __xredissonx_{lockName}_
	private String lockPrefix;

	/**
	 * Leaves the client null, so setShardedRedissonClient must be called before any getter is
	 * used.
	 */
	public ShardedRedissonLocker() {
		lockPrefix = PREFIX + lockName + "_";
	}

	public ShardedRedissonLocker(ShardedRedissonClient client, String lockName) {
		this.client = client;
		this.lockName = lockName;
		lockPrefix = PREFIX + lockName + "_";
	}

	/**
	 * The prefix is rebuilt here because the getters read lockPrefix, not lockName.
	 */
	public void setLockName(String lockName) {
		this.lockName = lockName;
		lockPrefix = PREFIX + lockName + "_";
	}

	public void setShardedRedissonClient(ShardedRedissonClient client) {
		this.client = client;
	}

	public RSemaphore getSemaphore(String name) {
		// The shard is picked by the bare name while the key is prefixed. For example, lockName
		// "order" and name "42" give the key "__xredissonx_order_42" on the server chosen by
		// hashing "42", so equal names in different lockers land on the same server.
		return client.getClient(name).getSemaphore(lockPrefix + name);
	}

	public RLock getLock(String name) {
		return client.getClient(name).getLock(lockPrefix + name);
	}

	public RReadWriteLock getReadWriteLock(String name) {
		return client.getClient(name).getReadWriteLock(lockPrefix + name);
	}

	public RAtomicLong getAtomicLong(String name) {
		return client.getClient(name).getAtomicLong(lockPrefix + name);
	}

	public RAtomicDouble getAtomicDouble(String name) {
		return client.getClient(name).getAtomicDouble(lockPrefix + name);
	}

	public RCountDownLatch getCountDownLatch(String name) {
		return client.getClient(name).getCountDownLatch(lockPrefix + name);
	}

	/**
	 * Shuts down every server connection of the sharded client, which affects all other users of
	 * that same client.
	 */
	public void shutdown() {
		this.client.shutdown();
	}

}
