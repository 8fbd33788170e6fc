/*
 * Dataset whose date reads and value-to-text conversions go through its own OracleSqlValueParser,
 * so Oracle driver objects are handled the way that parser handles them.
 */
package com.raldaro.toadext.oracle.sql;

import com.raldaro.toadext.sql.adapter.ISqlValueParser;
import com.raldaro.toadext.sql.dataset.AbstractDataset;

import java.util.Date;

/**
 * Oracle typed dataset.
 * 
 */
class OracleDataset extends AbstractDataset {

  private final ISqlValueParser parser;

  public OracleDataset() {
    parser = new OracleSqlValueParser();
  }

  @Override
  public Date getDate(String name) {
    return parser.toDate(get(name));
  }

  @Override
  public String toString(Object value) {
    return parser.toString(value);
  }
}
