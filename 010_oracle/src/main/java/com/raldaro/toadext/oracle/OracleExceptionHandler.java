/*
 * Maps a failure to a matching ISolution in three cases: a missing driver, an
 * SqlExecutionException whose message mentions ORA-01882, and an UnsatisfiedLinkError mentioning
 * ocijdbc. Every other input returns null, including a null exception or a null message.
 */
package com.raldaro.toadext.oracle;

import com.raldaro.toadext.oracle.solutions.NoDriverFoundSolution;
import com.raldaro.toadext.oracle.solutions.ORA01882Solution;
import com.raldaro.toadext.oracle.solutions.OciJdbcSolution;
import com.raldaro.toadext.sql.NoDriverFoundException;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.adapter.IExceptionHandler;
import com.raldaro.toadext.sql.adapter.ISolution;

public class OracleExceptionHandler implements IExceptionHandler {

	public OracleExceptionHandler() {
	}

	public ISolution getSolution(Throwable exception) {
		// Checking the message first lets the contains calls below run without their own null
		// test.
		if (isTreatable(exception)) {
			if (exception instanceof NoDriverFoundException) {
				return new NoDriverFoundSolution(exception);
			} else if (exception instanceof SqlExecutionException) {
				// Any other SQL error falls through and gets null.
				if (exception.getMessage().contains("ORA-01882")) {
					return new ORA01882Solution(exception);
				}
			} else if (exception instanceof UnsatisfiedLinkError
					&& exception.getMessage().contains("ocijdbc")) {
				return new OciJdbcSolution(exception);
			}

		}
		return null;
	}

	private boolean isTreatable(Throwable exception) {
		if (exception != null && exception.getMessage() != null) {
			return true;
		}
		return false;
	}
}
