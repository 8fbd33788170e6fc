package com.raldaro.toadext.plsqlviewer.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.junit.jupiter.api.Test;

class PlSqlPartitionerTest
{
	private static final String SOURCE = "/** Returns one. */\n"
			+ "create or replace function f return number is\n"
			+ "  -- a comment\n"
			+ "  s varchar2(20) := '-- no comment';\n"
			+ "begin\n"
			+ "  /* block */ return 1;\n"
			+ "end;\n";

	private static String typeAt(IDocument document, String text) throws Exception
	{
		return document.getContentType(document.get().indexOf(text) + 1);
	}

	private static IDocument connect(String source)
	{
		IDocument document = new Document(source);
		new PlSqlPartitioner(TestViewers.viewerOf(document)).connect(document);
		return document;
	}

	@Test
	void splitsSourceIntoCommentDocAndCodeRegions() throws Exception
	{
		IDocument document = connect(SOURCE);

		assertEquals(PlSqlPartitioner.PLSQL_DOC, typeAt(document, "Returns"));
		assertEquals(PlSqlPartitioner.PLSQL_SINGLELINE_COMMENT, typeAt(document, "a comment"));
		assertEquals(PlSqlPartitioner.PLSQL_MULTILINE_COMMENT, typeAt(document, "block"));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(document, "no comment"));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(document, "return 1"));

		ITypedRegion[] regions = document.computePartitioning(0, document.getLength());
		int end = 0;
		for (ITypedRegion region : regions)
		{
			assertEquals(end, region.getOffset());
			end = region.getOffset() + region.getLength();
		}
		assertEquals(document.getLength(), end);
	}

	@Test
	void editingRescansTheRegions() throws Exception
	{
		IDocument document = connect(SOURCE);

		document.replace(document.get().indexOf("return 1"), 0, "-- ");

		assertEquals(PlSqlPartitioner.PLSQL_SINGLELINE_COMMENT, typeAt(document, "return 1"));
		assertEquals(PlSqlPartitioner.PLSQL_MULTILINE_COMMENT, typeAt(document, "block"));
	}

	@Test
	void commentsOfOneRegionStayInIt() throws Exception
	{
		IDocument document = connect("-- first\nselect 1 from dual;\n"
				+ "create or replace java source named \"Hello\" as\npublic class Hello { // java comment\n}\n/\n"
				+ "select 2 from dual; -- tail\nselect 3 from dual;\n");

		assertEquals(PlSqlPartitioner.PLSQL_JAVA, typeAt(document, "}\n/"));
		assertEquals(PlSqlPartitioner.PLSQL_SINGLELINE_COMMENT, typeAt(document, "tail"));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(document, "select 3"));
	}
}
