package com.evdazo.android;

import com.evdazo.android.common.util.MclProjectContext;

/**
 * A Context (Service or Activity) that owns the current project context.
 */
public interface MclAppContext {
	MclProjectContext getMclProjectContext();

	/**
	 * Replaces the project context that getMclProjectContext returns from then on.
	 */
	void setMclProjectContext(MclProjectContext projectContext);
}
