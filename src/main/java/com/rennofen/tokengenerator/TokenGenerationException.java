package com.rennofen.tokengenerator;

/**
 * This exception is thrown when something goes wrong generating a token
 */
public class TokenGenerationException extends Exception {
	private static final long serialVersionUID = 2L;
	//prevent anyone from constructing this class directly, but give subclasses access to the other exception constructors.
	TokenGenerationException() {}

	TokenGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

    TokenGenerationException(String message) {
        super(message);
    }

    TokenGenerationException(Throwable cause) {
        super(cause);
    }

    String message;
	public TokenGenerationException setMessage(String message) {
		this.message = message;
		return this;
	}

	@Override
    public String getMessage() {
    	return this.message == null ? super.getMessage() : this.message;
    }
}
