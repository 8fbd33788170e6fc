package com.raldaro.toadext.oracle.tns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OracleHomeTest {

	@Test
	void netServicesAreReadFromTnsnamesOraAndItsIncludes(@TempDir Path dir) throws Exception {
		Path admin = Files.createDirectories(dir.resolve("network/admin"));
		Files.writeString(admin.resolve("tnsnames.ora"), "# local databases\n"
				+ "ORCL, ORCL.WORLD =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)(HOST = dbhost)(PORT = 1522))\n"
				+ "    (CONNECT_DATA = (SERVICE_NAME = orcl.example.com))\n  )\n"
				+ "IFILE = more.ora\n");
		Files.writeString(admin.resolve("more.ora"), "XE=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost))(CONNECT_DATA=(SID=XE)))\n");

		List<INetService> services = new OracleHome("home", dir.toString(), null).getNetServices();

		assertEquals(3, services.size());
		INetService orcl = services.get(1);
		assertEquals("ORCL.WORLD", orcl.getAlias());
		assertEquals("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost)(PORT=1522))(CONNECT_DATA=(SERVICE_NAME=orcl.example.com)))",
				orcl.getAddressName());
		assertEquals("dbhost", orcl.getHost());
		assertEquals(1522, orcl.getPort());
		assertNull(orcl.getSID());
		INetService xe = services.get(2);
		assertEquals("XE", xe.getSID());
		assertEquals(1521, xe.getPort());
	}

	@Test
	void aMissingTnsnamesOraGivesNoNetServices(@TempDir Path dir) throws Exception {
		assertEquals(0, new OracleHome(null, null, dir.toString()).getNetServices().size());
	}
}
