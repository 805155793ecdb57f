package star.modules.cache.redisson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import redis.clients.util.Hashing;

/**
 * A Sharded RedissonClient. Keys are distributed over the clients by their
 * murmur hash modulo the number of clients.
 * 
 * Operations such as scanning keys by pattern are not supported because the
 * data is spread over several redis servers.
 *
 */
public class ShardedRedissonClient {

	private List<RedissonClient> clients;
	private Set<String> hosts;
	private int size;

	public ShardedRedissonClient(List<Config> configs, Set<String> hosts) {
		if (configs == null || configs.isEmpty())
			throw new IllegalArgumentException("Redisson configs should not be empty");
		if (hosts == null || hosts.isEmpty())
			throw new IllegalArgumentException("Redisson hosts should not be empty");

		this.clients = new ArrayList<RedissonClient>();
		try {
			for (Config config : configs) {
				this.clients.add(Redisson.create(config));
			}
		} catch (RuntimeException e) {
			shutdown();
			throw e;
		}

		this.hosts = hosts;
		// Shard count comes from the number of configs, not hosts. Each key maps to a shard by its
		// position in this list, so changing the order or count of configs sends existing keys to
		// other servers.
		this.size = this.clients.size();
	}

	public int getSize() {
		return size;
	}

	public Set<String> getHosts() {
		return this.hosts;
	}

	/**
	 * Selects the client for the key by its murmur hash.
	 */
	public RedissonClient getClient(String key) {
		if (key == null)
			throw new NullPointerException("key for redis should not be null");

		long hash = Hashing.MURMUR_HASH.hash(key);

		// The murmur hash can be negative, and a Java remainder keeps the sign. For example, hash
		// -7 with 3 clients gives -1, so the index is 1. The remainder is always smaller than
		// size, so taking abs after it can never overflow.
		int idx = (int) (hash % this.size);
		idx = Math.abs(idx);

		return this.clients.get(idx);
	}

	public List<RedissonClient> getClients() {
		return clients;
	}

	public void shutdown() {
		for (RedissonClient c : this.clients) {
			try {
				c.shutdown();
			} catch (Exception e) {
			}
		}
	}

}
