package com.raldaro.toadext.oracle.detectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldaro.toadext.oracle.TestPlatform;
import com.raldaro.toadext.oracle.tns.IOracleHome;
import com.raldaro.toadext.oracle.tns.OracleHome;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OracleInstallationRegistryTest {

	static final List<IOracleHome> HOMES = new ArrayList<IOracleHome>();

	public static class Detector implements IOracleInstallationDetector {
		public List<IOracleHome> getOracleHomes() {
			return HOMES;
		}
	}

	@Test
	void driverIsFoundInALaterPathEntryWhenTheFirstHomeLacksIt(@TempDir Path dir) throws Exception {
		TestPlatform.contribute("test.detector", "<plugin><extension point=\"com.raldaro.toadext.oracle.detectors\">"
				+ "<detector class=\"" + Detector.class.getName() + "\"/></extension></plugin>");
		Path empty = Files.createDirectories(dir.resolve("client"));
		Path full = Files.createDirectories(dir.resolve("db/jdbc/lib"));
		Files.createFile(full.resolve("ojdbc6.jar"));
		HOMES.add(new OracleHome("client", empty.toString(), null));
		HOMES.add(new OracleHome("db", dir.resolve("db").toString(), null));
		String path = empty + "/bin" + File.pathSeparator + dir.resolve("db") + "/bin";

		String location = new OracleInstallationRegistry(TestPlatform.registry()).getJdbcDriverLocation(() -> path);

		assertEquals(full.resolve("ojdbc6.jar").toString(), location);
	}
}
