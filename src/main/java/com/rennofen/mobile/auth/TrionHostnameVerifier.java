package com.rennofen.mobile.auth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrionHostnameVerifier implements HostnameVerifier {
	
	/**
	 * Accepts only host names ending in one of the four suffixes, compared in lower case, and only
	 * when the platform's default verifier accepts the session's certificate for the name.
	 */
	public boolean verify(String hostname, SSLSession session) {
		String s = hostname.toLowerCase();
		if (s.endsWith(".rennofen.com") 
				|| s.endsWith(".triongames.com")
				|| s.endsWith(".trionworld.priv")
				|| s.endsWith(".triongames.priv"))
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
		
		return false;
		
	}
}
