package com.evdazo.android.common.util;

/**
 * Thrown by an instruction when one of its parameters is wrong.
 */
public class SyntaxErrorException extends RuntimeException {

	private final int paramIndex;

	public SyntaxErrorException(int paramIndex) {
		// A RuntimeException, so instructions can throw it without declaring it.
		super("Syntax error in parameter " + paramIndex);
		this.paramIndex = paramIndex;
	}

	public int getParamIndex() {
		return paramIndex;
	}
}
