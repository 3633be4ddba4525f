package com.rennofen.tokengenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.Validate;

/**
 * Token generator for customer service:
 * <ul>
 * <li>Generates and validates tokens used by customer service to look-up user accounts. The token
 * consists of the account ID in base 24, followed by a separator (T), followed by a time based
 * token derived from a secret key.</li>
 * </ul>
 */
public class CustomerServiceToken {

    private static final int		FIXED_LENGTH					= 7;
    public static final long		INTERVAL_DEFAULT				= 86400000L;

    private static final long		INTERVAL_WINDOW_SIZE			= 1;

    private static final String		LEGAL_LETTERS					= "ABFHJKLMQRSUWXYZ23456789";
    private static final String		SPLIT							= "T";
    private static final int		BASE							= LEGAL_LETTERS.length();

    private Configuration			config;

    /**
     * Constructor.
     *
     * @param config
     *        the configuration used for the tokens
     * @throws IllegalArgumentException
     *         when config is {@code null}
     */
    public CustomerServiceToken(final Configuration config) {
        Validate.notNull(config, "Configuration is null");
        this.config = config;
    }

    /**
     * Checks if the given token has a valid format, i.e. consists of exactly two parts separated
     * by the separator.
     *
     * @param token
     *        the token to validate
     * @return {@code true} when the given string has the format of a token of this generator
     */
    public static boolean isValidFormat(final String token) {
        boolean valid = false;
        if (token != null) {
            String[] tokens = token.split(SPLIT);
            if (tokens.length == 2) {
                valid = true;
            }

        }
        return valid;
    }

    /**
     * Generate a token string.
     *
     * @param userAccountId
     *        the user's account ID
     * @param forumPassword
     *        the secret key, as a long
     * @return a customer service token String
     * @throws IOException
     * @throws TokenGenerationException
     */
    public String generate(final long userAccountId, final long forumPassword) throws IOException, TokenGenerationException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeLong(forumPassword);
        dos.flush();
        return generate(userAccountId, bos.toByteArray());
    }

    /**
     * Validates a token String.
     *
     * @param token
     *        a String to validate
     * @param forumPassword
     *        the secret key used to generate the token, as a long
     * @return true if the token string is valid
     * @throws IOException
     */
    public boolean validate(final String token, final long forumPassword) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeLong(forumPassword);
        dos.flush();
        return validate(token, bos.toByteArray());
    }

    /**
     * Generate a token string.
     *
     * @param userAccountId
     *        the user's account ID
     * @param secret
     *        bytes representing a secret shared between the client and the server
     * @return a customer service token String
     */
    public String generate(final long userAccountId, final byte[] secret) throws TokenGenerationException {
        String encodedUserAccountId = toBaseX(userAccountId).toUpperCase();

        String generatedSecret = generateSecret(secret, System.currentTimeMillis());

        return encodedUserAccountId + SPLIT + generatedSecret;
    }

    /**
     * Generates a time based secret for the given base time.
     *
     * @param secret
     * @param baseTime
     * @return baseX representation of a long based on the secret
     * @throws TokenGenerationException
     */
    private String generateSecret(final byte[] secret, final long baseTime) throws TokenGenerationException {
        TokenGenerator tokenGenerator = new TokenGenerator();
        tokenGenerator.setInterval(getInterval());
        tokenGenerator.setDrift(0);
        tokenGenerator.setBaseTime(baseTime);
        tokenGenerator.setKey(secret);

        long twoFactor = Long.parseLong(tokenGenerator.generateToken(10).getTokenString());

        return toBaseX(twoFactor);
    }

    /**
     * Validates a token string.
     *
     * @param token the String to validate
     * @param secret bytes representing a secret shared between the client and the server
     * @return true if the token string is valid
     */
    public boolean validate(final String token, final byte[] secret) {
        try {
            String tokenResponse = token.split(SPLIT)[1];

            if (tokenResponse != null) {

                long now = System.currentTimeMillis();

                // check the code for the current interval and the neighbouring intervals
                for (int i = 0; i <= INTERVAL_WINDOW_SIZE; i++) {
                    long testIntervalUp = now + (i * getInterval());
                    long testIntervalDown = now + ((i * getInterval()) * -1L);

                    String generatedSecretUp = generateSecret(secret, testIntervalUp);
                    String generatedSecretDown = generateSecret(secret, testIntervalDown);

                    if (tokenResponse.equals(generatedSecretUp) || tokenResponse.equals(generatedSecretDown)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns the account ID given a token String.
     *
     * @param token
     *        a String
     * @return the user account ID associated with the token
     */
    public static long getAccountId(final String token) {
        String encodedUserAccountId = token.split(SPLIT)[0];
        if (encodedUserAccountId != null) {
            return fromBaseX(encodedUserAccountId);
        } else {
            return 0;
        }
    }

    /**
     * Converts a String of arbitrary base into a long.
     *
     * @param baseAsStr
     *        a radix String
     * @return a long
     */
    private static long fromBaseX(final String baseAsStr) {
        long ret = 0;
        if (baseAsStr != null && baseAsStr.length() > 0) {
            ret = LEGAL_LETTERS.indexOf(baseAsStr.charAt(0));
            for (int i = 1; i < baseAsStr.length(); i++) {
                ret *= BASE;
                ret += LEGAL_LETTERS.indexOf(baseAsStr.charAt(i));
            }
        }
        return ret;
    }

    /**
     * Converts a long into a String of the radix specified.
     *
     * @param number
     *        a long
     * @return a String that represents the long in base X
     */
    private static String toBaseX(final long number) {
        long theLong = Math.abs(number);
        StringBuilder stringBuilder = new StringBuilder(FIXED_LENGTH);
        int index = 0;
        do {
            long nextChar = theLong % BASE;
            stringBuilder.append(LEGAL_LETTERS.charAt((int) nextChar));
            theLong = (theLong - nextChar) / BASE;
        } while (++index < FIXED_LENGTH || theLong > 0);
        return stringBuilder.reverse().toString();
    }

    public long getInterval() {
        return config.getLong("customerServiceToken.intervalInMilliseconds", INTERVAL_DEFAULT);

    }
}
