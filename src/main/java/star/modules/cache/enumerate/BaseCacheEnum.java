/*
 * Contract for cache enums that map each constant to an anchor string and back.
 */
package star.modules.cache.enumerate;

/**
 * 缓存枚举接口
 *
 */
public interface BaseCacheEnum {

	String getAnchor();

	BaseCacheEnum get(String name);
}
