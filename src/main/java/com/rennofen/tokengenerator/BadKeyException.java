package com.rennofen.tokengenerator;

/**
 * Thrown when an invalid key is used
 */
public class BadKeyException extends TokenGenerationException {
	private static final long serialVersionUID = 2L;

}
