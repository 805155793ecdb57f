package star.modules.cache;

import org.springframework.stereotype.Service;

/**
 * The store behind CachesKeyService; it keeps values as JedisService does.
 */
@Service
public class JedisKeyService extends JedisService {
}
