/*
 * Contract with one decision: whether a given parsed unit is ignored.
 */
package com.raldaro.toadext.core.parser.filter;

import com.raldaro.toadext.core.parser.IPlSqlUnit;

public interface IParserFilter {
	boolean ignore(IPlSqlUnit obj);
}
