/*
 * Passes cache calls to JedisService, addressing every entry by the type's anchor string. Unlike
 * CachesKeyService it has no null marker: values go to JedisService as given, and reads return
 * whatever it stores.
 */
package star.modules.cache;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import star.modules.cache.enumerate.BaseCacheEnum;

@Service
public class CachesService {

    @Resource
    private JedisService jedisService;

    public void putInCache(BaseCacheEnum type, Object key, Object value) {
        // Default expiry is 180 seconds.
        putInCache(type, key, value,180);
    }

    public void putNoTimeInCache(BaseCacheEnum type, Object key, Object value) {
        // Null values are dropped rather than passed to JedisService.
        if (value != null) {
            putInCache(type, key, value, -1);
        }
    }

    public void putInCache(BaseCacheEnum type, Object key, Object value,int seconds) {
        jedisService.putInCache(type.getAnchor(), key, value,seconds);
    }

    public void deleteCache(BaseCacheEnum type, Object key) {
        // Deletes only after checking that the entry exists.
        if(jedisService.exists(type.getAnchor(), key))
            jedisService.deleteCache(type.getAnchor(), key);
    }

    public void deleteCache(String type, Object key) {
        if(jedisService.exists(type, key))
            jedisService.deleteCache(type, key);
    }

    public <T> List<T> getListFromCache(BaseCacheEnum type, Object key) {
        // Same read as getFromCache, with the result typed as a List.
        return getFromCache(type, key);
    }

    public <T> T getFromCache(BaseCacheEnum type, Object key) {
        return (T)jedisService.getFromCache(type.getAnchor(), key);
    }

    public boolean hasKey(BaseCacheEnum type, Object key) {
        return jedisService.exists(type.getAnchor(), key);
    }

}
