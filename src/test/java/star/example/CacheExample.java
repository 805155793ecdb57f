/*
 * Builds a Spring context that scans the cache package and adds a one-shard JedisPool, a sharded
 * Redisson client and a locker, all aimed at ADDRESS. main then runs each cache service once and
 * prints what it gets back. CacheExampleTest checks those printed lines, and CacheBeansTest uses
 * this class as its context configuration. The context is closed in a finally block, which also
 * shuts the locker down.
 */
package star.example;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.redisson.api.RLock;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisShardInfo;
import star.modules.cache.CacheLock;
import star.modules.cache.CachesService;
import star.modules.cache.DistributionRedisLock;
import star.modules.cache.JedisPool;
import star.modules.cache.enumerate.BaseCacheEnum;
import star.modules.cache.enumerate.CacheResourceEnum;
import star.modules.cache.redisson.ShardedRedissonClient;
import star.modules.cache.redisson.ShardedRedissonClientFactoryBean;
import star.modules.cache.redisson.ShardedRedissonLocker;

/**
 * A caller of the cache module: it joins the module's beans in a Spring context, as a back end
 * would, and runs each once. The Redis is -Dredis.address=host:port, by default 127.0.0.1:6379.
 * The tests take the same context.
 */
@Configuration
@ComponentScan("star.modules.cache")
public class CacheExample {

	static final String ADDRESS = System.getProperty("redis.address", "127.0.0.1:6379");

	@Bean
	public JedisPool jedisPool() {
		String[] hostPort = ADDRESS.split(":");
		JedisShardInfo shard = new JedisShardInfo(hostPort[0], Integer.parseInt(hostPort[1]));
		return new JedisPool(new GenericObjectPoolConfig(), Collections.singletonList(shard));
	}

	@Bean
	public ShardedRedissonClientFactoryBean shardedRedissonClient() {
		return ShardedRedissonClientFactoryBean.newInstance().addHosts("redis://" + ADDRESS);
	}

	/**
	 * Shutting the locker down when the context closes ends the Redisson clients.
	 */
	@Bean(destroyMethod = "shutdown")
	public ShardedRedissonLocker shardedRedissonLocker(ShardedRedissonClient client) {
		// The factory bean's product is injected as client; ShardedRedissonTest expects this name
		// inside object keys, as __xredissonx_test_lock for name "test" and lock "lock".
		return new ShardedRedissonLocker(client, "example");
	}

	public static void main(String[] args) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CacheExample.class);
		try {
			CachesService caches = context.getBean(CachesService.class);
			caches.putInCache(CacheResourceEnum.RESOURCE, "greeting", "hello");
			System.out.println("CachesService read back: " + caches.getFromCache(CacheResourceEnum.RESOURCE, "greeting"));

			// doGetList is the loader run when the list is not cached; for "first" it returns
			// [first, 5].
			CacheLock loader = new CacheLock(caches, 60) {
				@Override
				protected Object doGetList(BaseCacheEnum type, String key) {
					System.out.println("CacheLock loads " + key);
					return Arrays.asList(key, key.length());
				}
			};
			for (String key : Arrays.asList("first", "second")) {
				// Deleting first forces a miss, so one "loads" line comes before the first "gives"
				// and the second call is answered from the cache.
				caches.deleteCache(CacheResourceEnum.RESOURCE_LIST, key);
				System.out.println("CacheLock gives " + loader.getCachedList(CacheResourceEnum.RESOURCE_LIST, key, 5));
				System.out.println("CacheLock gives again " + loader.getCachedList(CacheResourceEnum.RESOURCE_LIST, key, 5));
			}

			DistributionRedisLock redisLock = context.getBean(DistributionRedisLock.class);
			String identifier = redisLock.acquireLockWithTimeout("example", 1000, 5000);
			System.out.println("DistributionRedisLock taken: " + identifier);
			// The first take still holds the lock, so this take is expected to print null.
			System.out.println("DistributionRedisLock second take: " + redisLock.acquireLockWithTimeout("example", 100, 5000));
			System.out.println("DistributionRedisLock released: " + redisLock.releaseLock("example", identifier));

			ShardedRedissonLocker locker = context.getBean(ShardedRedissonLocker.class);
			RLock lock = locker.getLock("job");
			lock.lock();
			System.out.println("ShardedRedissonLocker lock held: " + lock.isHeldByCurrentThread());
			lock.unlock();
			// The test does not check this count.
			System.out.println("ShardedRedissonLocker atomic long: " + locker.getAtomicLong("runs").incrementAndGet());
		} finally {
			context.close();
		}
	}
}
