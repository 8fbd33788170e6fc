package com.raldaro.toadext.services.impl;

import com.dranevex.instrumentation.Token;
import com.raldaro.toadext.services.ILicenseService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * Answers the days left from the licence token shipped with the product; without a valid token there are none.
 */
public class LicenseService implements ILicenseService {

	private final URL tokenUrl;
	private Token token;

	/**
	 * @param tokenUrl the shipped token, or null if none ships
	 */
	public LicenseService(URL tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public int getDaysToExpire() {
		Token t = getToken();
		return t == null ? 0 : t.getDaysTillExpiration();
	}

	private synchronized Token getToken() {
		if (token == null && tokenUrl != null) {
			try {
				Reader reader = new InputStreamReader(tokenUrl.openStream(), "UTF-8");
				try {
					token = Token.getToken(reader);
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				token = null;
			}
		}
		return token;
	}
}
