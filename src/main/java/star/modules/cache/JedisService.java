package star.modules.cache;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.SerializationUtils;

import redis.clients.jedis.ShardedJedis;

/**
 * Stores Java-serialized values in Redis, one key per anchor and key. A null value is stored as
 * an empty entry that reads back as null.
 */
@Service
public class JedisService {

	@Resource
	private JedisPool jedisPool;

	private byte[] getKey(String anchor, Object key) {
		return (anchor + ":" + key).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * seconds > 0 sets the expiry; otherwise the entry does not expire.
	 */
	public void putInCache(String anchor, Object key, Object value, int seconds) {
		byte[] bytes = value == null ? new byte[0] : SerializationUtils.serialize(value);
		ShardedJedis conn = jedisPool.getResource();
		try {
			if (seconds > 0)
				conn.setex(getKey(anchor, key), seconds, bytes);
			else
				conn.set(getKey(anchor, key), bytes);
		} finally {
			conn.close();
		}
	}

	public Object getFromCache(String anchor, Object key) {
		ShardedJedis conn = jedisPool.getResource();
		try {
			byte[] bytes = conn.get(getKey(anchor, key));
			return bytes == null || bytes.length == 0 ? null : SerializationUtils.deserialize(bytes);
		} finally {
			conn.close();
		}
	}

	public boolean exists(String anchor, Object key) {
		ShardedJedis conn = jedisPool.getResource();
		try {
			return conn.exists(getKey(anchor, key));
		} finally {
			conn.close();
		}
	}

	public void deleteCache(String anchor, Object key) {
		ShardedJedis conn = jedisPool.getResource();
		try {
			conn.del(getKey(anchor, key));
		} finally {
			conn.close();
		}
	}
}
