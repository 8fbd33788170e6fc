/*
 * Builds, once per registry instance, the list of completion proposal computers declared under the
 * com.raldaro.toadext.CompletionProposalComputers extension point, and hands that list out.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.ToadextPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Manages the instances of registered ICompletionProposalComputer.
 * 
 */
public class CompletionProposalComputerRegistry implements ICompletionProposalComputerRegistry {
	private final List<ICompletionProposalComputer> computers;

	/**
	 * Default constructor
	 */
	public CompletionProposalComputerRegistry() {
		computers = new ArrayList<ICompletionProposalComputer>();

		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IExtensionPoint point = extensionRegistry.getExtensionPoint("com.raldaro.toadext.CompletionProposalComputers");
		IConfigurationElement[] elements = point.getConfigurationElements();
		// Only elements named computer are used; each is loaded by its class attribute and created
		// with its no-argument constructor, so the list keeps the order in which the extension
		// registry reports the elements.
		for (IConfigurationElement element : elements) {
			if (element.getName().equals("computer")) {
				try {
					Class<?> clazz = Class.forName(element.getAttribute("class"));
					computers.add((ICompletionProposalComputer) clazz.newInstance());
				} catch (Exception e) {
					// A failure in loading, creating or casting one entry is logged and that entry
					// is skipped, so the remaining computers are still registered.
					ToadextPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.raldaro.toadext", "error while initialize completion proposal computers", e));
				}
			}
		}
	}

	/**
	 * @return the list of all completion proposal computers.
	 */
	@Override
	public List<ICompletionProposalComputer> getComputers() {
		// The internal list itself is returned, not a copy.
		return computers;
	}

}
