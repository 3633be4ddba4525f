/*
 * Tests the token library directly, without Android. TokenGenerator codes are derived from base
 * time plus drift, interval and length. CustomerServiceToken is configured through a
 * MapConfiguration and checked for validation, expiry and malformed input. TrionHostnameVerifier
 * must accept a host only under its listed suffixes and only with a certificate for that host.
 */
package com.rennofen.tokengenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennofen.mobile.auth.TrionHostnameVerifier;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.Test;

public class TokenLibraryTest {

    private static Token token(long baseTime, long drift, long interval, int length) throws Exception {
        TokenGenerator generator = new TokenGenerator();
        // Every generator here uses the same fixed 20-byte key, so the expected codes below hold
        // across calls.
        generator.setKey("12345678901234567890".getBytes("ASCII"));
        generator.setBaseTime(baseTime);
        generator.setDrift(drift);
        generator.setInterval(interval);
        return generator.generateToken(length);
    }

    /**
     * HMAC-SHA1 of interval 1 under this key ends in 0xab, so the code is the four bytes from
     * offset 11, 0xc1397eea = 3241770730, cut to its last digits. It expires when interval 1 ends.
     */
    @Test
    public void tokenGeneratorCountsIntervalsFromBaseTimePlusDrift() throws Exception {
        Token token = token(59000L, 0, 30000, TokenGenerator.TOKEN_LENGTH);
        assertEquals("41770730", token.getTokenString());
        // Interval 1 of 30000 ms runs from 30000 to 60000, so the code expires at 60000.
        assertEquals(60000L, token.getExpirationTime());

        // A length of 6 keeps only the last six digits of the same number.
        assertEquals("770730", token(59000L, 0, 30000, 6).getTokenString());

        // 29 s on a device 30 s behind the server is the server's interval 1, which ends 30 s earlier here
        Token drifted = token(29000L, 30000L, 30000, TokenGenerator.TOKEN_LENGTH);
        assertEquals("41770730", drifted.getTokenString());
        assertEquals(30000L, drifted.getExpirationTime());

        // 119000 / 60000 gives interval index 1 again, so the code is the same and expires at 2 ×
        // 60000 = 120000.
        Token longer = token(119000L, 0, 60000, TokenGenerator.TOKEN_LENGTH);
        assertEquals("41770730", longer.getTokenString());
        assertEquals(120000L, longer.getExpirationTime());
    }

    @Test
    public void customerServiceTokenValidatesOnlyItsSecretWithinAnInterval() throws Exception {
        MapConfiguration config = new MapConfiguration(
                Collections.singletonMap("customerServiceToken.intervalInMilliseconds", "500"));
        CustomerServiceToken cst = new CustomerServiceToken(config);
        String token = cst.generate(123456L, 42L);

        assertTrue(CustomerServiceToken.isValidFormat(token));
        assertEquals(123456L, CustomerServiceToken.getAccountId(token));
        assertTrue(cst.validate(token, 42L));
        // A token validates only against the secret it was generated with.
        assertFalse(cst.validate(token, 43L));

        // 1100 ms covers more than two 500 ms intervals, so the token must have expired.
        Thread.sleep(1100);
        assertFalse("more than one interval later", cst.validate(token, 42L));
    }

    @Test
    public void customerServiceTokenRejectsMalformedTokens() throws Exception {
        CustomerServiceToken cst = new CustomerServiceToken(new MapConfiguration(Collections.emptyMap()));
        // An empty configuration falls back to INTERVAL_DEFAULT.
        assertEquals(CustomerServiceToken.INTERVAL_DEFAULT, cst.getInterval());
        assertFalse(CustomerServiceToken.isValidFormat(null));
        assertFalse(CustomerServiceToken.isValidFormat("ABCDEFG"));
        // The malformed text fails validation as well as the format check.
        assertFalse(cst.validate("ABCDEFG", 42L));
    }

    /** A TLS session whose certificate names only the given host. */
    private static SSLSession certifiedFor(String host) {
        // The proxy answers every SSLSession method with the host, so getPeerHost names it. No
        // other method of the session is used by the verifier here.
        return (SSLSession) Proxy.newProxyInstance(TokenLibraryTest.class.getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> host);
    }

    @Test
    public void hostnameVerifierAcceptsOnlyItsFourSuffixesWithACertificateForTheHost() {
        // The platform verifier is saved, so finally restores it for the tests that run later.
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        // the phone's default verifier checks the certificate's names; the JVM's leaves that to the connection
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equalsIgnoreCase(session.getPeerHost()));
        try {
            TrionHostnameVerifier verifier = new TrionHostnameVerifier();
            for (String host : new String[] {"auth.RENNOFEN.com", "a.triongames.com", "b.trionworld.priv", "c.triongames.priv"}) {
                // Each accepted host, including one in upper case, passes only with a certificate
                // for itself.
                assertTrue(host, verifier.verify(host, certifiedFor(host)));
                assertFalse(host + " with another domain's certificate", verifier.verify(host, certifiedFor("www.example.org")));
            }
            for (String host : new String[] {"rennofen.com", "auth.rennofen.com.example.org", "evilrennofen.com", "localhost"}) {
                // A bare domain, the suffix followed by another domain, a name run straight into
                // the domain without a dot, and localhost are all refused, even with their own
                // certificate.
                assertFalse(host, verifier.verify(host, certifiedFor(host)));
            }
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(platform);
        }
    }
}
