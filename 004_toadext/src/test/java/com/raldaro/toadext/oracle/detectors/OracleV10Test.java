package com.raldaro.toadext.oracle.detectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldaro.toadext.oracle.tns.IOracleHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class OracleV10Test {

	@Test
	void homesAreReadFromTheRegistry() throws Exception {
		Path registry = Path.of(System.getenv("TOADEXT_WINREG"));
		Files.createDirectories(registry.getParent());
		Files.writeString(registry, "[HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE]\ninst_loc=REG_SZ /opt/oracle/Inventory\n"
				+ "[HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE\\KEY_OraClient11g_home1]\n"
				+ "ORACLE_HOME=REG_SZ /opt/oracle/client 1\n"
				+ "ORACLE_HOME_NAME=REG_SZ OraClient11g_home1\n"
				+ "TNS_ADMIN=REG_SZ /opt/oracle/client 1/network/admin\n"
				+ "[HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE\\ODP.NET]\n"
				+ "DllPath=REG_SZ /opt/oracle/client 1/bin\n");

		List<IOracleHome> homes = new OracleV10().getOracleHomes();

		assertEquals(1, homes.size());
		assertEquals("OraClient11g_home1", homes.get(0).getName());
		assertEquals("/opt/oracle/client 1", homes.get(0).getHomePath());
		assertEquals("/opt/oracle/client 1/network/admin", homes.get(0).getTnsNamesPath());
	}
}
