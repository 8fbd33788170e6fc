package com.raldaro.toadext.oracle;

import com.raldaro.toadext.sql.IDatePatternProvider;
import com.raldaro.toadext.sql.ToadextSqlPlugin;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * What the tests need of the platform without a workbench: an OSGi framework in which the sql bundle (by name only)
 * offers the date pattern service the IDE registers at start, and an extension registry read from the plugin.xml of
 * the sql bundle, of this bundle and of the tests' own contributions.
 */
public final class TestPlatform {

	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;

	private TestPlatform() {
	}

	public static synchronized IExtensionRegistry registry() throws Exception {
		if (registry == null) {
			startFramework();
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

	private static void startFramework() throws Exception {
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		InternalPlatform.getDefault().start(framework.getBundleContext());

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, ToadextSqlPlugin.ID);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		Bundle sql = framework.getBundleContext().installBundle(ToadextSqlPlugin.ID, new ByteArrayInputStream(jar.toByteArray()));
		sql.start();
		sql.getBundleContext().registerService(IDatePatternProvider.class.getName(), new IDatePatternProvider() {
			public String getOutputPattern() {
				return "";
			}

			public String[] getInputPatterns() {
				return null;
			}
		}, null);
	}
}
