package star.modules.cache;

import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * The pool of ShardedJedis connections that the services take theirs from; close() on a
 * connection hands it back.
 */
public class JedisPool extends ShardedJedisPool {

	public JedisPool(GenericObjectPoolConfig poolConfig, List<JedisShardInfo> shards) {
		super(poolConfig, shards);
	}
}
