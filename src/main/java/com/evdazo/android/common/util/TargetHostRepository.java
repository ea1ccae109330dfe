package com.evdazo.android.common.util;

import android.app.Activity;

import com.evdazo.android.MclAppContext;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host aliases of a project: a script defines an alias for a target URL (CNA) and later
 * instructions name the alias instead of the URL.
 */
public class TargetHostRepository {

	/**
	 * Keys are lower case, so aliases ignore case. The map rejects null keys and values.
	 */
	private final Map<String, String> hosts = new ConcurrentHashMap<>();

	public void putHost(String alias, String url) {
		// Redefining an alias, in any case, replaces its URL.
		hosts.put(alias.toLowerCase(Locale.ENGLISH), url);
	}

	/**
	 * @return the URL of the alias, or null when it is no alias.
	 */
	public String getHost(String alias) {
		// The null check is needed because the map throws on a null key.
		return alias == null ? null : hosts.get(alias.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Resolves an alias through the project context of the activity, when it has one.
	 *
	 * @return the aliased URL, or urlOrAlias itself when it is no alias.
	 */
	public static String resolveUrl(String urlOrAlias, Activity activity) {
		// An activity that is not an MclAppContext, or that has no project context, resolves
		// nothing and the argument comes back unchanged.
		if (activity instanceof MclAppContext) {
			final MclProjectContext projectContext = ((MclAppContext) activity).getMclProjectContext();
			final String url = projectContext == null ? null : projectContext.getHostRepository().getHost(urlOrAlias);
			if (url != null) {
				return url;
			}
		}
		return urlOrAlias;
	}
}
