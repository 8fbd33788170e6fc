package com.raldaro.toadext.services;

public interface ILicenseService {

	/**
	 * @return the days left until the licence expires, 0 when it has expired or there is none
	 */
	int getDaysToExpire();
}
