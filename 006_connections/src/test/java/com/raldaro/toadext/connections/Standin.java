package com.raldaro.toadext.connections;

import com.raldaro.toadext.models.MConnection;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The shared connection to the Oracle stand-in, with the empty extension registry the connection dialog reads.
 */
public final class Standin {

	private static boolean started;

	private Standin() {
	}

	public static synchronized MConnection connection() throws Exception {
		if (!started) {
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), null);
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
			started = true;
		}
		return com.raldaro.toadext.oracle.Standin.connection();
	}

	public static MConnection logon(String sid) throws Exception {
		connection();
		return com.raldaro.toadext.oracle.Standin.logon(sid);
	}
}
