package com.raldaro.toadext.oracle.sql;

import com.raldaro.toadext.sql.adapter.ISqlValueParser;
import com.raldaro.toadext.sql.adapter.SqlValueComparator;

import java.util.Date;

/**
 * Compares two SQL values.<br>
 * This implementation compares Oracle date types by their date values.
 * 
 */
class OracleSqlValueComparator extends SqlValueComparator {

  public OracleSqlValueComparator(ISqlValueParser parser) {
    super(parser);
  }

  /**
   * Compares the specified SQL values, this implementation supports oracle date types.
   * 
   * @param lhs - the left-hand side value.
   * @param rhs - the right-hand side value.
   */
  @Override
  public int compare(Object lhs, Object rhs) {
    // Only when lhs is an Oracle date type and rhs is non-null are both sides converted to Date
    // and compared. This makes DATE and TIMESTAMP values compare by instant. All other cases go to
    // the base comparison.
    if (rhs != null && DriverUtil.isDateType(lhs)) {
      ISqlValueParser parser = getSqlValueParser();
      Date left = parser.toDate(lhs);
      Date right = parser.toDate(rhs);
      return left.compareTo(right);
    }
    return super.compare(lhs, rhs);
  }
}
