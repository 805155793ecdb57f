/*
 * Wraps JedisKeyService, addressing entries by each type's anchor string, and stores a marker
 * string in place of null so that an empty result can be cached and told apart from a miss.
 * Writers store the marker for 10 seconds instead of null. getFromCache turns the marker back into
 * null, while getFromCacheNullValue returns it raw for callers such as CacheKeyLock that need to
 * see it.
 */
package star.modules.cache;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import star.modules.cache.enumerate.BaseCacheEnum;

@Service
public class CachesKeyService {


    /**
     * Marker stored in place of null; getCacheNullValue maps any string equal to it back to null.
     */
    public static final String CACHEVALUE_NULL_STR="aicai_1178_aiyoumi_cache_value_is__null";
    public static final int CACHEVALUE_NULL_CACHETIME=10;


    @Resource
    private JedisKeyService jedisKeyService;

    public void putInCache(BaseCacheEnum type, Object key, Object value) {
        // Default expiry is 180 seconds.
        putInCache(type, key, value,180);
    }

    public void putNoTimeInCache(BaseCacheEnum type, Object key, Object value) {
        // Null values are dropped here instead of being stored as the marker, unlike the
        // four-argument putInCache.
        if (value != null) {
            putInCache(type, key, value, -1);
        }
    }

    public void putInCache(BaseCacheEnum type, Object key, Object value,int seconds) {
        if(value == null)
            jedisKeyService.putInCache(type.getAnchor(), key, CACHEVALUE_NULL_STR,CACHEVALUE_NULL_CACHETIME);
        else
            jedisKeyService.putInCache(type.getAnchor(), key, value,seconds);
    }

    public void deleteCache(BaseCacheEnum type, Object key) {
        // Deletes only after checking that the entry exists.
        if(jedisKeyService.exists(type.getAnchor(), key))
            jedisKeyService.deleteCache(type.getAnchor(), key);
    }

    public void deleteCache(String type, Object key) {
        if(jedisKeyService.exists(type, key))
            jedisKeyService.deleteCache(type, key);
    }

    public <T> List<T> getListFromCache(BaseCacheEnum type, Object key) {
        return getFromCache(type, key);
    }

    public <T> T getFromCache(BaseCacheEnum type, Object key) {
        T result = (T)jedisKeyService.getFromCache(type.getAnchor(), key);
        return getCacheNullValue(result);
    }
    /**
     * Returns the marker itself, not null, so a hit on a cached empty result stays distinguishable
     * from a miss.
     */
    public <T> T getFromCacheNullValue(BaseCacheEnum type, Object key) {
        return (T)jedisKeyService.getFromCache(type.getAnchor(), key);
    }

    public boolean hasKey(BaseCacheEnum type, Object key) {
        return jedisKeyService.exists(type.getAnchor(), key);
    }

    public  <T> T getCacheNullValue(T result){
        // Only a String equal to the marker is converted; other values, null included, pass
        // through unchanged.
        if(result != null && result instanceof String){
            if(CACHEVALUE_NULL_STR.equals(result)){
                return null;
            }
        }
        return result;
    }
}
