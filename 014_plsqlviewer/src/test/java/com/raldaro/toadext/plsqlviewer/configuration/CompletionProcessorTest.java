package com.raldaro.toadext.plsqlviewer.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.plsqlviewer.completion.computer.CompletionProposalComputerRegistry;
import com.raldaro.toadext.plsqlviewer.completion.computer.ICompletionProposalComputer;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.viewer.PlSqlTemplateContext;
import com.raldaro.toadext.ui.ToadextUiPlugin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateTranslator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.EditorsUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CompletionProcessorTest
{
	private static final String SOURCE = "create or replace procedure p_count(p_limit in number) is\n"
			+ "  l_count number;\n"
			+ "begin\n"
			+ "  l_count := p_limit;\n"
			+ "  \n"
			+ "exception\n"
			+ "  when others then\n"
			+ "    null;\n"
			+ "  \n"
			+ "end;\n"
			+ "\n";

	private static CompletionProposalComputerRegistry computers;

	@BeforeAll
	static void startRegistry() throws Exception
	{
		Display.getDefault();
		Object key = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, key, key);
		contribute(registry, "org.eclipse.ui.editors",
				new URL("jar:" + EditorsUI.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml"), key);
		contribute(registry, "com.raldaro.toadext.plsqlviewer",
				new URL(PlSqlConfiguration.class.getProtectionDomain().getCodeSource().getLocation(), "plugin.xml"), key);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		ToadextUiPlugin plugin = new ToadextUiPlugin()
		{
			@Override
			protected void initializeImageRegistry(ImageRegistry reg)
			{
			}
		};
		Method createContextTypeRegistry = ToadextUiPlugin.class.getDeclaredMethod("createContextTypeRegistry");
		createContextTypeRegistry.setAccessible(true);
		createContextTypeRegistry.invoke(plugin);

		computers = new CompletionProposalComputerRegistry();
	}

	private static void contribute(IExtensionRegistry registry, String bundle, URL pluginXml, Object key) throws Exception
	{
		try (InputStream in = pluginXml.openStream())
		{
			registry.addContribution(in, ContributorFactorySimple.createContributor(bundle), false, bundle, null, key);
		}
	}

	private static Set<String> answering(IPlSqlSourceViewer viewer, int offset)
	{
		Set<String> names = new TreeSet<String>();
		for (ICompletionProposalComputer computer : computers.getComputers())
		{
			if (!computer.computeCompletionProposals(viewer, offset).isEmpty())
			{
				names.add(computer.getClass().getSimpleName());
			}
		}
		return names;
	}

	private static List<String> proposals(IPlSqlSourceViewer viewer, int offset)
	{
		List<String> names = new ArrayList<String>();
		for (ICompletionProposal proposal : new CompletionProcessor(computers).computeCompletionProposals(viewer, offset))
		{
			names.add(proposal.getDisplayString());
		}
		return names;
	}

	private static int offsetAfter(String text)
	{
		return SOURCE.indexOf(text) + text.length();
	}

	@Test
	void assignmentOffersMatchingItemsAndParameters()
	{
		IPlSqlSourceViewer viewer = TestViewers.viewerOf(new Document(SOURCE));
		int offset = offsetAfter(":= p_");

		assertEquals(Set.of("AssignmentCompletionProposalComputer"), answering(viewer, offset));
		assertEquals(List.of("p_limit - number"), proposals(viewer, offset));
	}

	@Test
	void statementStartInBodyOffersStatementTemplates()
	{
		IPlSqlSourceViewer viewer = TestViewers.viewerOf(new Document(SOURCE));
		int offset = offsetAfter("p_limit;\n  ");

		assertEquals(Set.of("BodyTemplateComputer"), answering(viewer, offset));
		List<String> names = proposals(viewer, offset);
		assertTrue(names.containsAll(List.of("if", "loop", "return")), names.toString());
		assertTrue(!names.contains("when"), names.toString());
	}

	@Test
	void exceptionPartAddsExceptionHandler()
	{
		IPlSqlSourceViewer viewer = TestViewers.viewerOf(new Document(SOURCE));
		int offset = offsetAfter("null;\n  ");

		assertEquals(Set.of("ExceptionTemplateComputer"), answering(viewer, offset));
		assertTrue(proposals(viewer, offset).contains("when"));
	}

	@Test
	void templateContextResolvesCursorAndUser() throws Exception
	{
		IPlSqlSourceViewer viewer = TestViewers.viewerOf(new Document(SOURCE));
		TemplateContextType type = ToadextUiPlugin.getDefault().getContextTypeRegistry()
				.getContextType("com.raldaro.toadext.PlSqlTemplateContext");
		TemplateBuffer buffer = new TemplateTranslator().translate("if ${condition} then ${cursor} end if; -- ${user}");

		type.resolve(buffer, new PlSqlTemplateContext(type, viewer, new Position(0, 0)));

		assertEquals("if condition then  end if; -- " + System.getProperty("user.name"), buffer.getString());
	}
}
