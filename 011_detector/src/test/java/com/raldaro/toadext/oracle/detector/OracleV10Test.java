package com.raldaro.toadext.oracle.detector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.oracle.tns.IOracleHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OracleV10Test {

	@Test
	void homesAreReadFromOratab(@TempDir Path dir) throws Exception {
		Path oratab = dir.resolve("oratab");
		Files.writeString(oratab, "# SID:ORACLE_HOME:startup\n\nORCL:/u01/app/oracle/product/19c/dbhome_1:Y\n");

		List<IOracleHome> homes = new OracleV10().getOracleHomes(oratab.toFile());

		IOracleHome home = homes.get(0);
		assertEquals("dbhome_1", home.getName());
		assertEquals("/u01/app/oracle/product/19c/dbhome_1", home.getHomePath());
		assertEquals("/u01/app/oracle/product/19c/dbhome_1/network/admin", home.getTnsNamesPath());
		assertTrue(homes.size() == 1 || System.getenv("ORACLE_HOME") != null);
	}
}
