package com.raldaro.toadext.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldaro.toadext.qp5.Language;
import com.raldaro.toadext.qp5.Shell;
import com.raldaro.toadext.qp5.internal.QP5Initializer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SyntaxMarkerTest {

	private static Shell shell;

	@BeforeAll
	static void loadNativeParser() throws Exception {
		Path lib = Files.createTempFile("QP5Jnative", ".so");
		lib.toFile().deleteOnExit();
		try (InputStream in = SyntaxMarkerTest.class.getResourceAsStream("/libQP5Jnative.so")) {
			Files.copy(in, lib, StandardCopyOption.REPLACE_EXISTING);
		}
		System.load(lib.toString());
		QP5Initializer.initQP5(true);
		shell = new Shell(Language.ORACLE);
	}

	private static List<String> build(String content) {
		List<String> calls = new ArrayList<String>();
		IMarker marker = (IMarker) Proxy.newProxyInstance(SyntaxMarkerTest.class.getClassLoader(), new Class<?>[] { IMarker.class }, (p, m, args) -> {
			calls.add(args[0] + "=" + args[1]);
			return null;
		});
		IFile file = (IFile) Proxy.newProxyInstance(SyntaxMarkerTest.class.getClassLoader(), new Class<?>[] { IFile.class }, (p, m, args) -> {
			calls.add(m.getName() + " " + args[0]);
			return m.getName().equals("createMarker") ? marker : null;
		});
		MarkerManager.manageSyntaxMarkers(shell.getErrorMessages(content), file);
		return calls;
	}

	@Test
	void unclosedStringGetsSyntaxMarkerThatGoesWhenFixed() {
		String bad = "CREATE OR REPLACE PROCEDURE p IS\nBEGIN\n  DBMS_OUTPUT.PUT_LINE('hi);\nEND;\n/\n";
		List<String> calls = build(bad);
		int quote = bad.indexOf('\'');

		assertEquals("deleteMarkers " + MarkerManager.SYNTAX_ERROR, calls.get(0));
		assertEquals("createMarker " + MarkerManager.SYNTAX_ERROR, calls.get(1));
		assertEquals(List.of(IMarker.SEVERITY + "=" + IMarker.SEVERITY_ERROR, IMarker.LINE_NUMBER + "=3", IMarker.CHAR_START + "=" + quote,
				IMarker.CHAR_END + "=" + bad.length()), calls.subList(3, 7));
		assertEquals(7, calls.size());

		assertEquals(List.of("deleteMarkers " + MarkerManager.SYNTAX_ERROR), build(bad.replace("hi)", "hi')")));
	}
}
