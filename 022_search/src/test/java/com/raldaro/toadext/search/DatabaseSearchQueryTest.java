package com.raldaro.toadext.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.sql.SqlScript;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.search.ui.text.Match;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseSearchQueryTest {

	private static MConnection cn;
	private static List<IMSchema> schemas;

	@BeforeAll
	static void logon() throws Exception {
		cn = Standin.logon("S" + ProcessHandle.current().pid());
		SqlScript ddl = new SqlScript();
		ddl.append("CREATE USER HR IDENTIFIED BY hr");
		ddl.append("CREATE OR REPLACE PACKAGE PAYROLL AS\n  PROCEDURE RAISE_SALARY;\nEND;");
		ddl.append("CREATE OR REPLACE PACKAGE BODY PAYROLL AS\n  PROCEDURE RAISE_SALARY IS\n  BEGIN\n    NULL; -- raise_salary\n  END;\nEND;");
		ddl.append("CREATE OR REPLACE PROCEDURE HR.HIRE AS\nBEGIN\n  SCOTT.PAYROLL.RAISE_SALARY;\nEND;");
		cn.getUserSqlExecutor().execute(ddl);
		cn.refresh();
		schemas = Arrays.asList(cn.getSchema("SCOTT"), cn.getSchema("HR"));
	}

	@AfterAll
	static void logoff() {
		cn.logoff();
	}

	/** Runs the query as the search view does, in a thread of its own, and names the hits "schema.object:line". */
	private static Set<String> search(String text, String namePattern) throws Exception {
		final DatabaseSearchQuery query = new DatabaseSearchQuery(schemas, text, false, namePattern, DatabaseSearchQuery.ALL);
		final IStatus[] status = new IStatus[1];
		Thread job = new Thread() {
			@Override
			public void run() {
				status[0] = query.run(new NullProgressMonitor());
			}
		};
		job.start();
		job.join();
		assertTrue(status[0].isOK(), String.valueOf(status[0]));
		DatabaseSearchResult result = (DatabaseSearchResult) query.getSearchResult();
		Set<String> hits = new TreeSet<String>();
		for (Object element : result.getElements()) {
			for (Match match : result.getMatches(element)) {
				ICompilableDBO dbo = ((TextMatch) match).getLineInfo().getDBO();
				hits.add(dbo.getSchema().getName() + "." + dbo.getName() + ":" + (((TextMatch) match).getLineInfo().getLine() + 1));
			}
		}
		return hits;
	}

	@Test
	void findsTheTextInSourcesAcrossSchemas() throws Exception {
		Set<String> hits = search("raise_sal*", "*");
		assertTrue(hits.containsAll(Arrays.asList("SCOTT.PAYROLL:2", "HR.HIRE:3")), hits.toString());
		assertTrue(hits.stream().anyMatch(h -> h.startsWith("SCOTT.PAYROLL:") && !h.equals("SCOTT.PAYROLL:2")), hits.toString());
	}

	@Test
	void searchesOnlyObjectsWhoseNameMatches() throws Exception {
		assertEquals(Set.of("HR.HIRE:3"), search("raise_salary", "hi*, nothing"));
	}

	@Test
	void findsNothingWhereTheTextIsAbsent() throws Exception {
		assertTrue(search("fire_everyone", "*").isEmpty());
	}
}
