/*
 * Loads a value through a subclass's doGetList and caches it through CachesKeyService, letting
 * only one thread per lock name in this JVM run the load at a time. The four-argument getCache
 * first reads the raw cached value. On a miss it takes a per-name ReentrantLock with a timeout in
 * seconds, checks the cache again, then stores either the loaded result or a null marker that
 * expires after 10 seconds. Every other public method only builds a lock name or a default timeout
 * and then calls that getCache.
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

public abstract class CacheKeyLock  {
	private static final Logger logger = LoggerFactory.getLogger(CacheKeyLock.class);
	private CachesKeyService cachesKeyService;
	/**
	 * Expiry passed to putInCache for non-null results; it stays -1 unless the two-argument
	 * constructor sets it.
	 */
	private int cacheTime=-1;
	/**
	 * Static, so all instances in the JVM share one lock per name; weak values let an unused lock
	 * be collected, while threads still holding a reference keep getting the same instance.
	 */
	private static LoadingCache<String, ReentrantLock> locks = CacheBuilder.newBuilder()
			.expireAfterAccess(5, TimeUnit.MINUTES).weakValues()
			.build(new CacheLoader<String, ReentrantLock>(){
				@Override
				public ReentrantLock load(String key) throws Exception {
					return new ReentrantLock();
				}
			});

	public CacheKeyLock(CachesKeyService cachesKeyService) {
		super();
		this.cachesKeyService = cachesKeyService;
	}

	public CacheKeyLock(CachesKeyService cachesKeyService, int cacheTime) {
		super();
		this.cachesKeyService = cachesKeyService;
		this.cacheTime = cacheTime;
	}

	private ReentrantLock getLock(String lockName) {
		try {
			return locks.get(lockName);
		} catch (ExecutionException e) {
			logger.error("CacheKeyLock error:"+ExceptionUtil.getMessage(e));
			return null;
		}
	}

	/**
	 * Lock names join the type's string form and the key, e.g. key "42" gives "<type>;42", so
	 * calls with the same type and key contend for one lock.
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
		// Default wait for the lock is 2 seconds.
		return getCache(lockName, type, key, 2);
	}

	public <T> T getCache (String lockName, BaseCacheEnum type, String key,int tryLockTimeout) {
		// Raw read: a stored null marker comes back non-null here, so a recently empty load is
		// answered as null without taking the lock or reloading.
		T result = cachesKeyService.getFromCacheNullValue(type,key);
		if (result!= null) {
			return cachesKeyService.getCacheNullValue(result);
		}
		ReentrantLock lock = getLock (lockName);
		try {
			if (lock!=null && lock.tryLock(tryLockTimeout, TimeUnit.SECONDS)) {
				try {
					// Checked again because another thread may have filled the entry while this
					// one waited for the lock.
					result = cachesKeyService.getFromCacheNullValue(type,key);
					if (result != null) {
						return cachesKeyService.getCacheNullValue(result);
					}
					result = (T) doGetList (type, key);
					// An empty load is cached as the marker, so for the next 10 seconds callers
					// get null at the first read instead of running doGetList again.
					if (result==null){
						//如果获取的结果为null，则缓存空值标记10秒
						cachesKeyService.putInCache(type, key,CachesKeyService.CACHEVALUE_NULL_STR, CachesKeyService.CACHEVALUE_NULL_CACHETIME);
					}else{
						cachesKeyService.putInCache(type, key, result, cacheTime);
					}

					result = cachesKeyService.getCacheNullValue(result);
				}
				finally {
					lock.unlock();
				}
			}else {
				// Reached on a lock timeout or a null lock; result is still null, so the caller
				// sees a miss and nothing is loaded.
				logger.error("ReentrantLock get error or lock {}: timeout!!!",lockName);
			}
		}
		catch (InterruptedException e) {
			logger.error("lockName="+lockName+" type="+type.getAnchor()+" key="+key+" "+ExceptionUtil.getMessage(e));
		}
		return result;
	}

	protected abstract Object doGetList(BaseCacheEnum type, String key);
}
