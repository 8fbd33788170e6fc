package com.raldaro.toadext.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LicenseServiceTest {

	@Test
	void noDaysLeftWithoutShippedToken() {
		assertEquals(0, new LicenseService(null).getDaysToExpire());
	}
}
