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
			// The caller must pass this value to releaseLock. Only a matching identifier deletes
			// the key.
			String identifier = UUID.randomUUID().toString();
			String lockKey = "lock:" + lockName;
			long end = System.currentTimeMillis() + acquireTimeoutInMS;
			// Polls every 10 ms until acquireTimeoutInMS passes, and returns null if the lock was
			// never taken.
			while (System.currentTimeMillis() < end){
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
			conn.close();
		}
		return retIdentifier;
	}

	/*
	* 释放锁
	* */
	public boolean releaseLock(String lockName, String identifier){
		// A null identifier returns false without contacting Redis.
		if (identifier == null)	return false;
		ShardedJedis conn = null;
		String lockKey = "lock:" + lockName;
		boolean retFlag = false;
		try{
			conn = jedisPool.getResource();
			/*
			* 调用conn.get/conn.del()指令每次都是1次请求，这里的流程存在竞态条件问题
			* 假设conn.get执行到conn.del(lockkey)没有执行，刚好锁超时了，
			* 其他线程就自动获取到了锁，而此时conn.del()就执行了，这就是超时进程 删除锁自己的需要的条件
			*
			* 替代方案：Redis可以使用watch来监视一个或多个key，同时开启一个事务(multi)，
			* 如果检测到在watch和事务提交(exec)间隔期间，被监视的key发生改变，则该事务会执行失败。
			* */
			if (identifier.equals(conn.get(lockKey))) {
				conn.del(lockKey);
				retFlag = true;
			}
		}finally{
			conn.close();
		}
		return retFlag;
	}

}
