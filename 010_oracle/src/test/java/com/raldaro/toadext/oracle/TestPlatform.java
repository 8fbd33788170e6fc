package com.raldaro.toadext.oracle;

import com.raldaro.toadext.sql.ToadextSqlPlugin;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * What the tests need of the platform without a workbench: the framework of {@link Standin}, and an extension
 * registry read from the plugin.xml of the sql bundle, of this bundle and of the tests' own contributions.
 */
public final class TestPlatform {

	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;

	private TestPlatform() {
	}

	public static synchronized IExtensionRegistry registry() throws Exception {
		if (registry == null) {
			Standin.start();
			registry = RegistryFactory.createRegistry(null, TOKEN, null);
			URL sqlBundle = DatabaseAdapterRegistry.class.getProtectionDomain().getCodeSource().getLocation();
			try (URLClassLoader loader = new URLClassLoader(new URL[] { sqlBundle }, null)) {
				add(ToadextSqlPlugin.ID, loader.getResource("plugin.xml").openStream());
			}
			add(ToadextOraclePlugin.ID, new File("plugin.xml").toURI().toURL().openStream());
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		}
		return registry;
	}

	public static void contribute(String contributor, String pluginXml) throws Exception {
		add(contributor, new ByteArrayInputStream(pluginXml.getBytes(StandardCharsets.UTF_8)));
	}

	private static void add(String contributor, InputStream in) throws Exception {
		try (in) {
			registry().addContribution(in, ContributorFactorySimple.createContributor(contributor), false, contributor, null, TOKEN);
		}
	}
}
