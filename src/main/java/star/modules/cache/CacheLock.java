/*
 * Loads a value through a subclass's doGetList and caches it through CachesService, so that only
 * one thread per lock name in this JVM runs the load at a time. A cache hit is returned at once.
 * Otherwise the caller waits for a per-name ReentrantLock with a timeout in seconds, checks the
 * cache again, and stores the result with cacheTime only when it is non-null. Because null is
 * never cached, each call for a key whose load returns null takes the lock and runs doGetList
 * again.
 */
package star.modules.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import star.modules.cache.enumerate.BaseCacheEnum;
import star.util.ExceptionUtil;

public abstract class CacheLock  {
	private static final Logger logger = LoggerFactory.getLogger(CacheLock.class);
	private CachesService cacheService;
	private int cacheTime=-1;
	/**
	 * Static, so all instances share one lock per name; weak values drop a lock once no thread
	 * references it.
	 */
	private static LoadingCache<String, ReentrantLock> locks = CacheBuilder.newBuilder()
			.expireAfterAccess(5, TimeUnit.MINUTES).weakValues()
			.build(new CacheLoader<String, ReentrantLock>(){
				@Override
				public ReentrantLock load(String key) throws Exception {
					return new ReentrantLock();
				}
			});

	public CacheLock(CachesService cacheService) {
		super();
		this.cacheService = cacheService;
	}

	public CacheLock(CachesService cacheService, int cacheTime) {
		super();
		this.cacheService = cacheService;
		this.cacheTime = cacheTime;
	}

	private ReentrantLock getLock(String lockName) {
		try {
			return locks.get(lockName);
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same type and key give the same lock name, e.g. "<type>;42" for key "42".
	 */
	private String getLockKey(BaseCacheEnum type,String key){
		return type+";"+key;
	}


	public <T> List<T> getCachedList(BaseCacheEnum type,String key,int tryLockTimeOut) {
		return getCachedList(getLockKey(type,key),type,key,tryLockTimeOut);
	}



	public <T> List<T> getCachedList (String lockName, BaseCacheEnum type, String key,int tryLockTimeout){
		return getCache (lockName,  type, key,tryLockTimeout);

	}

	public <T> T getCache(BaseCacheEnum type, String key,int tryLockTimeout) {
		return getCache(getLockKey(type,key),type,key,tryLockTimeout);
	}

	public <T> T getCache(BaseCacheEnum type, String key) {
		return getCache(getLockKey(type, key),type,key);
	}



	public <T> T getCache(String lockName, BaseCacheEnum type, String key) {
		// Default wait for the lock is 5 seconds.
		return getCache(lockName, type, key, 5);
	}

	public <T> T getCache (String lockName, BaseCacheEnum type, String key,int tryLockTimeout) {
		T result = cacheService.getFromCache(type,key);
		if (null == result) {
			ReentrantLock lock = getLock (lockName);
			try {
				if (lock.tryLock(tryLockTimeout, TimeUnit.SECONDS)) {
					try {
						// Rechecked after locking because a thread that held the lock earlier may
						// already have stored the value.
						result = cacheService.getFromCache(type,key);
						if (null == result) {
							result = (T) doGetList (type, key);
							if (result!=null){
								cacheService.putInCache(type, key, result, cacheTime);
							}
						}
					}
					finally {
						lock.unlock();
					}
				}
				else {
					// Timed-out callers return null without loading, so a loader slower than the
					// wait makes waiting callers see a miss.
					logger.error("lock {}: timeout!!!",lockName);
				}
			}
			catch (InterruptedException e) {
				logger.error(ExceptionUtil.getMessage(e));
			}
		}

		return result;
	}

	protected abstract Object doGetList(BaseCacheEnum type, String key);
}
