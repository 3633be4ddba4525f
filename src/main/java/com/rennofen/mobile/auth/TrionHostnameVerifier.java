package com.rennofen.mobile.auth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class TrionHostnameVerifier implements HostnameVerifier {
	
	/**
	 * Accepts only host names ending in one of the four suffixes, compared in lower case. The
	 * session is not examined.
	 */
	public boolean verify(String hostname, SSLSession session) {
		String s = hostname.toLowerCase();
		if (s.endsWith(".rennofen.com") 
				|| s.endsWith(".triongames.com")
				|| s.endsWith(".trionworld.priv")
				|| s.endsWith(".triongames.priv"))
		{
			return true;
		}
		
		return false;
		
	}
}
