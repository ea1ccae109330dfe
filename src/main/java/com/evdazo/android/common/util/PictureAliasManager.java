package com.evdazo.android.common.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The picture aliases of the running application: an alias names a picture file with its
 * rotation and flip.
 */
public class PictureAliasManager {

	private static final PictureAliasManager INSTANCE = new PictureAliasManager();

	/**
	 * Keys are lower case, so lookups ignore case. The map rejects null keys and values.
	 */
	private final Map<String, PictureAlias> aliases = new ConcurrentHashMap<>();

	public static PictureAliasManager getInstance() {
		return INSTANCE;
	}

	public void addAlias(PictureAlias alias) {
		// An alias with the same name, in any case, replaces the earlier one.
		aliases.put(alias.getAlias().toLowerCase(Locale.ENGLISH), alias);
	}

	public PictureAlias findAlias(String name) {
		// The null check is needed because the map throws on a null key.
		return name == null ? null : aliases.get(name.toLowerCase(Locale.ENGLISH));
	}
}
