/*
 * Builds a sharded Redisson client from a set of host addresses, creating one single-server config
 * per host and applying whichever pool and timeout settings were set. Hosts and settings are
 * gathered first through addHosts and the setters. Then build, or Spring's afterPropertiesSet,
 * turns them into configs and a client. getObject returns the client stored in the bean and builds
 * it on first use if afterPropertiesSet has not yet run.
 */
package star.modules.cache.redisson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Factory bean for
 * 
 * ShardedRedissonClient
 * 
 * Note: multiple hosts could produce a Sharded Cache.
 * 
 * 
 */
public class ShardedRedissonClientFactoryBean implements FactoryBean<ShardedRedissonClient>, InitializingBean {
	private ShardedRedissonClient client;
	/**
	 * Held as a set, so a host given twice yields only one config and one shard.
	 */
	private HashSet<String> hosts = new HashSet<String>();
	/**
	 * These settings stay null until their setter is called. A null one is skipped in build, so
	 * Redisson's own default applies for that option.
	 */
	private Integer connectionMinimumIdleSize;
	private Integer connectionPoolSize;
	private Integer subscriptionConnectionPoolSize;
	private Integer subscriptionConnectionMinimumIdleSize;
	private Integer connectTimeout;
	private Integer idleConnectionTimeout;
	private Integer pingTimeout;
	private Integer timeout;

	public static ShardedRedissonClientFactoryBean newInstance() {
		return new ShardedRedissonClientFactoryBean();
	}

	private ShardedRedissonClientFactoryBean() {
	}

	public ShardedRedissonClientFactoryBean addHosts(String... hosts) {
		this.hosts.addAll(Arrays.asList(hosts));
		return this;
	}

	public void setHosts(String... hosts) {
		this.hosts.clear();
		this.addHosts(hosts);
	}

	public void setHostsString(String hostsString) {
		this.hosts.clear();
		// Splits on commas only, so spaces around entries stay in the addresses; for example
		// "h1,h2" gives two hosts but "h1, h2" gives "h1" and " h2".
		this.addHosts(hostsString.split(","));
	}

	public void setConnectionMinimumIdleSize(int connectionMinimumIdleSize) {
		this.connectionMinimumIdleSize = connectionMinimumIdleSize;
	}

	public void setConnectionPoolSize(int connectionPoolSize) {
		this.connectionPoolSize = connectionPoolSize;
	}

	public void setSubscriptionConnectionPoolSize(int subscriptionConnectionPoolSize) {
		this.subscriptionConnectionPoolSize = subscriptionConnectionPoolSize;
	}

	public void setSubscriptionConnectionMinimumIdleSize(int subscriptionConnectionMinimumIdleSize) {
		this.subscriptionConnectionMinimumIdleSize = subscriptionConnectionMinimumIdleSize;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setIdleConnectionTimeout(int idleConnectionTimeout) {
		this.idleConnectionTimeout = idleConnectionTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Each call creates a new client with its own connections. Only afterPropertiesSet stores the
	 * result in the bean.
	 */
	public ShardedRedissonClient build() {
		if (hosts.isEmpty())
			throw new IllegalArgumentException("hosts is empty");

		List<Config> configs = new ArrayList<Config>();
		// A host's shard index follows this set's iteration order, because the client keeps its
		// clients in the same order as the configs list.
		for (String host : this.hosts) {
			Config config = new Config();
			SingleServerConfig ssconfig = config.useSingleServer();
			ssconfig.setAddress(host);

			if (connectionMinimumIdleSize != null)
				ssconfig.setConnectionMinimumIdleSize(connectionMinimumIdleSize);

			if (connectionPoolSize != null)
				ssconfig.setConnectionPoolSize(connectionPoolSize);

			if (subscriptionConnectionPoolSize != null)
				ssconfig.setSubscriptionConnectionPoolSize(subscriptionConnectionPoolSize);

			if (subscriptionConnectionMinimumIdleSize != null)
				ssconfig.setSubscriptionConnectionMinimumIdleSize(subscriptionConnectionMinimumIdleSize);

			if (connectTimeout != null)
				ssconfig.setConnectTimeout(connectTimeout);

			if (idleConnectionTimeout != null)
				ssconfig.setIdleConnectionTimeout(idleConnectionTimeout);

			if (pingTimeout != null)
				ssconfig.setPingTimeout(pingTimeout);

			if (timeout != null)
				ssconfig.setTimeout(timeout);

			configs.add(config);
		}

		return new ShardedRedissonClient(configs, hosts);
	}

	@Override
	public ShardedRedissonClient getObject() throws Exception {
		// Builds the client on first use if afterPropertiesSet has not run yet. Later calls return
		// the same stored client.
		if (client == null) {
			this.afterPropertiesSet();
		}

		return client;
	}

	@Override
	public Class<?> getObjectType() {
		return ShardedRedissonClient.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		client = this.build();
	}

}
