package com.evdazo.android.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a text line by line and hands each non-empty, trimmed line to a LineExecutor.
 */
public class LineReaderTemplate {

	public interface LineExecutor {
		/**
		 * @return false when the line was not handled.
		 */
		boolean execute(String line);
	}

	private final LineExecutor executor;

	public LineReaderTemplate(LineExecutor executor) {
		this.executor = executor;
	}

	/**
	 * An unsupported charset raises an IOException subclass, so it is logged like a read error.
	 */
	public void doRead(InputStream is, String charset) {
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty()) {
					// The executor's result is ignored, so an unhandled line is skipped and
					// reading goes on.
					executor.execute(line);
				}
			}
		} catch (IOException e) {
			// A read error ends reading. The lines before it have already been handed on.
			Log.e("MclDroidJava", "Error while reading lines", e);
		}
	}
}
