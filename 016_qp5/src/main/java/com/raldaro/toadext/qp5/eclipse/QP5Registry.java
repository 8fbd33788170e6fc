package com.raldaro.toadext.qp5.eclipse;

import com.raldaro.toadext.qp5.QP5NativeLoader;
import com.raldaro.toadext.qp5.internal.QP5Initializer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Static registry class using Eclipse extensions to discover
 * extensions using the {@link #EXTENSION_POINT_ID} point. This 
 * class is intended to use when the library is loaded from 
 * an Eclipse plug-in which contains the shared libraries.
 *
 * @see QP5NativeLoader
 */
public final class QP5Registry {

	static final String EXTENSION_POINT_ID = "com.raldaro.toadext.qp5nativeloader"; //$NON-NLS-1$

	static {
		// Discovery runs once, when the class is first initialized. Calling isQP5Ready() is enough
		// to trigger loading.
		new QP5Registry();
	}

	/**
	 * Tells whether the QP5 native library is ready to use. 
	 *
	 * @return <code>true</code> if the QP5 native library is ready to use. 
	 */
	public static boolean isQP5Ready() {
		return QP5Initializer.isQP5Ready();
	}

	private QP5Registry() {
		this(Platform.getExtensionRegistry());
	}

	private QP5Registry(IExtensionRegistry registry) {

		IConfigurationElement[] configurationElements = registry.getConfigurationElementsFor(EXTENSION_POINT_ID);
		// With no registered loader, QP5J is left uninitialized rather than marked not ready.
		if (configurationElements.length == 0) {
			return;
		}

		// Only the first registered loader is used.
		final IConfigurationElement element = configurationElements[0];
		try {
			QP5NativeLoader userLoader = (QP5NativeLoader) element.createExecutableExtension("class"); //$NON-NLS-1$
			// Only the first initialization counts, so a later call cannot change this result.
			QP5Initializer.initQP5(userLoader.load());
		} catch (CoreException exception) {
			// Marks QP5 as not ready before rethrowing. Thrown from the static initializer, this
			// makes class initialization fail.
			QP5Initializer.initQP5(false);
			throw new RuntimeException(new StringBuilder("Can't create native loader'").append(element.getAttribute("class")).append("'").toString(), //$NON-NLS-1$ //$NON-NLS-2$
					exception);
		}

	}

}
