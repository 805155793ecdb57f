/*
 * Cache enum whose two constants each carry an anchor string, with a lookup from an anchor back to
 * its constant.
 */
package star.modules.cache.enumerate;

public enum CacheResourceEnum implements BaseCacheEnum {
	RESOURCE("resource"), RESOURCE_LIST("resource_list");

	private String type;

	private CacheResourceEnum(String type) {
		this.type = type;
	}

	@Override
	public String getAnchor() {
		return type;
	}

	@Override
	public BaseCacheEnum get(String type) {
		// Null or empty input yields null, as does an unknown anchor; matching is exact and
		// case-sensitive.
		if (type == null || type.length() <= 0)
			return null;
		for (CacheResourceEnum et : CacheResourceEnum.values()) {
			if (type.equals(et.getAnchor()))
				return et;
		}
		return null;
	}
}
