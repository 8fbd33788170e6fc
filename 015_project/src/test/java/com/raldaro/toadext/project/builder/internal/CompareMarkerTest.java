package com.raldaro.toadext.project.builder.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.project.CompareStatus;
import com.raldaro.toadext.project.util.MarkerManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.Test;

class CompareMarkerTest {

	private static final String DB_SOURCE = "CREATE OR REPLACE PROCEDURE p IS\nBEGIN\n  NULL;\nEND;";

	private static ICompilableDBO dbo(String source) {
		return (ICompilableDBO) Proxy.newProxyInstance(CompareMarkerTest.class.getClassLoader(), new Class<?>[] { ICompilableDBO.class },
				(p, m, args) -> m.getName().equals("getSource") ? source : null);
	}

	@Test
	void modifiedFileGetsModifiedCompareMarker() {
		List<String> calls = new ArrayList<String>();
		IMarker marker = (IMarker) Proxy.newProxyInstance(CompareMarkerTest.class.getClassLoader(), new Class<?>[] { IMarker.class }, (p, m, args) -> {
			calls.add(m.getName() + " " + args[0] + "=" + args[1]);
			return null;
		});
		IFile file = (IFile) Proxy.newProxyInstance(CompareMarkerTest.class.getClassLoader(), new Class<?>[] { IFile.class }, (p, m, args) -> {
			calls.add(m.getName() + " " + args[0]);
			return m.getName().equals("createMarker") ? marker : null;
		});

		CompareStatus status = InternalBuilderHelper.compareWithDb(dbo(DB_SOURCE), "create or replace procedure p is begin null; end;  -- x\n", null);
		MarkerManager.manageCompareMarkers(file, status);

		assertEquals(CompareStatus.MODIFIED, status);
		assertEquals(List.of("deleteMarkers " + MarkerManager.DB_COMPARE, "createMarker " + MarkerManager.DB_COMPARE, "setAttribute compareStatus=modified"), calls);
	}

	@Test
	void compareStatusFollowsDatabaseSource() {
		assertEquals(CompareStatus.CURRENT, InternalBuilderHelper.compareWithDb(dbo(DB_SOURCE), "create or replace procedure p is\r\n\tbegin null;\nend;\n", null));
		assertEquals(CompareStatus.MISSING, InternalBuilderHelper.compareWithDb(null, DB_SOURCE, null));
		assertEquals(CompareStatus.UNKNOWN, InternalBuilderHelper.compareWithDb(dbo(""), DB_SOURCE, null));
	}
}
