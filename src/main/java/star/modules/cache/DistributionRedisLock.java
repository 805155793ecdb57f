/*
 * Implements a Redis lock shared across processes. acquireLockWithTimeout stores a random UUID
 * under "lock:" plus the name with setnx and a millisecond expiry, retrying every 10 ms until the
 * acquire deadline, and returns that UUID or null. releaseLock needs the same name and UUID and
 * deletes the key only while it still holds that UUID.
 */
package star.modules.cache;

import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import redis.clients.jedis.ShardedJedis;

@Service
public class DistributionRedisLock {

	@Resource
	private JedisPool jedisPool;

	public DistributionRedisLock() {

	}

	public DistributionRedisLock(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	/*
	* @param acquireTimeoutInMS 超时之前尝试设置锁
	* @param lockTimeoutInMS 设置锁的过期时间；过期就自动清除锁
	* */
	public String acquireLockWithTimeout(
			String lockName, long acquireTimeoutInMS, long lockTimeoutInMS){
		ShardedJedis conn = null;
		String retIdentifier = null;
		try{
			conn = jedisPool.getResource();
			String identifier = UUID.randomUUID().toString();
			String lockKey = "lock:" + lockName;
			long end = System.currentTimeMillis() + acquireTimeoutInMS;
			while (System.currentTimeMillis() < end){
				// setnx returns 1 only when this call created the key, so only one caller gets the
				// lock until the key is deleted or expires.
				if (conn.setnx(lockKey, identifier) == 1){
					conn.pexpire(lockKey, lockTimeoutInMS);
					retIdentifier = identifier;
				}
				//TTL -2 该key不存在 -1 该key没有设置过期时间 n key剩余过期时间
				if (conn.ttl(lockKey) == -1){
					conn.pexpire(lockKey, lockTimeoutInMS);
				}

				if (retIdentifier != null){
					return retIdentifier;
				}
				try {
					Thread.sleep(10);// 等待后再次尝试拿锁
				}catch (InterruptedException ie){
					Thread.currentThread().interrupt();// 重新设置中断标志，以便上游可以知道.
				}
			}
 		}finally{
			if (conn != null) conn.close();
		}
		// Reached after the deadline passes without acquiring, so the result is null.
		return retIdentifier;
	}

	/*
	* 释放锁
	* */
	public boolean releaseLock(String lockName, String identifier){
		if (identifier == null)	return false;
		ShardedJedis conn = null;
		String lockKey = "lock:" + lockName;
		boolean retFlag = false;
		try{
			conn = jedisPool.getResource();
			/*
			* get 与 del 在同一个 Lua 脚本中原子执行：锁超时后被其他线程获取时，不会删除其他线程的锁
			* */
			Object deleted = conn.getShard(lockKey).eval(
					"if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
					1, lockKey, identifier);
			// The script returns 1 only when it deleted the key, so false means the lock had
			// expired or now belongs to another holder.
			retFlag = Long.valueOf(1).equals(deleted);
		}finally{
			if (conn != null) conn.close();
		}
		return retFlag;
	}

}
