package com.raldaro.toadext.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.core.parser.filter.NameFilter;
import com.raldaro.toadext.models.ModelType;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlSqlParserTest {

	private static final String PROCEDURE = "create or replace procedure p1(a number) is\n  x number := 1;\nbegin\n  null;\nend;\n/\n";
	private static final String SELECT = "select * from dual;";
	private static final String PACKAGE_BODY = "create or replace package body pk is\n  procedure a is\n  begin\n    null;\n  end;\n"
			+ "  function f return number is\n  begin\n    return 1;\n  end;\nend;\n/\n";
	private static final String BLOCK = "begin\n  null;\nend;\n/\n";

	private static List<SqlStatement> parse(String script) {
		PlSqlParser parser = new PlSqlParser();
		parser.parse(script);
		return parser.getStatements();
	}

	@Test
	void splitsScriptIntoStatementsOfTheirKind() {
		String script = PROCEDURE + SELECT + "\n" + PACKAGE_BODY + BLOCK;
		List<SqlStatement> statements = parse(script);

		assertEquals(4, statements.size());
		IType[] types = {ModelType.PROCEDURE, UnitType.SELECT, ModelType.PACKAGE_BODY, UnitType.BEGIN};
		String[] sources = {PROCEDURE.trim(), SELECT, PACKAGE_BODY.trim(), BLOCK.trim()};
		int end = 0;
		for (int i = 0; i < types.length; i++) {
			SqlStatement statement = statements.get(i);
			assertEquals(types[i], statement.getType());
			assertEquals(sources[i], statement.getSource());
			assertEquals(script.indexOf(sources[i], end), statement.getOffset());
			end = statement.getOffset() + statement.getLength();
		}
		assertEquals("P1", ((INamedUnit) statements.get(0)).getName());
	}

	@Test
	void semicolonsInLiteralsAndCommentsDoNotSplit() {
		List<SqlStatement> statements = parse("select ';' from dual; -- one; two\nselect /* ; */ 2 from dual;");

		assertEquals(2, statements.size());
		assertEquals("select ';' from dual;", statements.get(0).getSource());
		assertEquals("select /* ; */ 2 from dual;", statements.get(1).getSource());
	}

	@Test
	void buildsUnitTreeOfPackageBody() {
		String script = SELECT + "\n" + PACKAGE_BODY;
		PlSqlParser parser = new PlSqlParser();
		parser.parse(script);

		IPlSqlUnit body = parser.getStatements().get(1);
		IPlSqlUnit[] blocks = ((IParentUnit) body).getChildUnits();
		assertEquals(1, blocks.length);
		assertTrue(blocks[0] instanceof IPlSqlBlock);
		IPlSqlUnit[] members = ((IParentUnit) blocks[0]).getChildUnits();
		assertEquals(2, members.length);
		assertEquals("A", ((INamedUnit) members[0]).getName());
		assertEquals("F", ((INamedUnit) members[1]).getName());
		assertEquals(UnitType.FUNCTION, ((ITypeProvider) members[1]).getType());
		assertTrue(members[1].getSource().startsWith("function f return number"));
		assertTrue(members[1].getOffset() > body.getOffset());
		assertEquals(body, members[1].getParent().getParent());

		IPlSqlUnit found = parser.findUnit(new NameFilter("F", Function.class));
		assertEquals(members[1], found);
	}

	@Test
	void packageSpecWithoutSlashLeavesEndClauseOut() {
		String spec = "create or replace package pk is\n  procedure a(x number);\n  g number;\nend pk;\n";
		IPlSqlUnit[] members = ((CreatePackageStatement) parse(spec).get(0)).getBody().getChildUnits();

		assertEquals(2, members.length);
		assertEquals("g number;", members[1].getSource());
	}
}
