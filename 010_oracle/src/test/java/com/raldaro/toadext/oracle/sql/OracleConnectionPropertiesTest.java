package com.raldaro.toadext.oracle.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class OracleConnectionPropertiesTest {

	@Test
	void theServiceNameChoiceGivesTheServiceFormOfTheUrl() {
		Properties stored = new Properties();
		OracleConnectionProperties props = new OracleConnectionProperties(stored);
		props.setHost("dbhost");
		props.setPort(1521);
		props.setSID("orclpdb");
		assertEquals("jdbc:oracle:thin:@dbhost:1521:orclpdb", props.getJdbcConnectString());

		props.setServiceName(true);
		assertEquals("jdbc:oracle:thin:@//dbhost:1521/orclpdb", new OracleConnectionProperties(stored).getJdbcConnectString());
	}
}
