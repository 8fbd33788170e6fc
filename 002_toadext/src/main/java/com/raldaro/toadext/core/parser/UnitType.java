package com.raldaro.toadext.core.parser;

/**
 * <code>UnitType</code>s instances specify the detected element type like
 * "IF".<br>
 * The programmer can customize the mapping of each UnitType to an
 * {@link PlSqlUnit} type or instance for e.g. an <code>IF</code> statement.<br>
 *
 */
public enum UnitType implements IType {

	/**
	 * The <code>FOR</code> unit type.
	 */
	FOR,
	/**
	 * The <code>LOOP</code> unit type.
	 */
	LOOP,
	/**
	 * The <code>WHILE</code> unit type.
	 */
	WHILE,
	/**
	 * The <code>END LOOP</code> unit type.
	 */
	END_LOOP,
	/**
	 * The <code>IF</code> unit type.
	 */
	IF,
	/**
	 * The <code>ELSE</code> unit type.
	 */
	ELSE,
	/**
	 * The <code>ELSIF</code> unit type.
	 */
	ELSIF,
	/**
	 * The <code>END IF</code> unit type.
	 */
	END_IF,
	/**
	 * The declaration part of a stored procedure.
	 */
	DECLARE,
	/**
	 * The code block of a stored procedure.
	 */
	BEGIN,
	/**
	 * The <code>EXCEPTION</code> unit type.
	 */
	EXCEPTION,
	/**
	 * The <code>END</code> unit type.
	 */
	END,
	/**
	 * The <code>CASE</code> unit type.
	 */
	CASE,
	/**
	 * The <code>END CASE</code> unit type.
	 */
	END_CASE,
	/**
	 * A subprogram with a body; PROCEDURE_DECLARATION and FUNCTION_DECLARATION mark signature-only
	 * forms.
	 */
	PROCEDURE,
	FUNCTION,
	/**
	 * A type-body constructor function, ended before the "as"/"is" after "return self as result".
	 */
	CONSTRUCTOR,
	/**
	 * The <code>;</code> unit type.
	 */
	END_OF_STATEMENT,
	/**
	 * The <code>;</code> unit type.
	 */
	OTHER,
	/**
	 * The <code>WHEN</code> unit type.
	 */
	WHEN, CURSOR, PARAMETER,
	/**
	 * The {@link Pragma} type.
	 */
	PRAGMA,
	/**
	 * The {@link Type} type.
	 */
	TYPE,
	/**
	 * The {@link Subtype} type.
	 */
	SUBTYPE, LABEL, GOTO,
	/**
	 * The {@link Savepoint} code type.
	 */
	SAVEPOINT, ROLLBACK, LOCK_TABLE, RAISE,
	/**
	 * The {@link ExceptionDeclaration} type.
	 */
	EXCEPTION_DECLARATION, CLOSE, OPEN, FETCH, EXIT,
	/**
	 * The {@link Item} type.
	 */
	ITEM,
	/**
	 * The <code>RETURN</code> type.
	 */
	RETURN,
	/**
	 * The {@link Forall} type.
	 */
	FORALL,
	/**
	 * The {@link SelectStatement} type.
	 */
	SELECT,
	/**
	 * An <code>INSERT</code> statement.
	 */
	INSERT,
	/**
	 * An <code>UPDATE</code> statement.
	 */
	UPDATE,
	/**
	 * The <code>MERGE</code> code type.
	 */
	MERGE,
	/**
	 * A <code>DELETE</code> statement.
	 */
	DELETE, EXECUTE_IMMEDIATE, PROCEDURE_DECLARATION, FUNCTION_DECLARATION;

	/**
	 * Returns the constant name with underscores replaced by blanks.
	 *
	 * @return a string
	 */
	public String getName() {
		// For example END_IF gives "END IF" and EXCEPTION_DECLARATION gives "EXCEPTION
		// DECLARATION".
		return name().replace('_', ' ');
	};
}
