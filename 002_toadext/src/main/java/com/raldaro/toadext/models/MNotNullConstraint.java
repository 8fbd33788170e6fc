/*
 * Represents a NOT NULL constraint on one table column and writes it as an ALTER TABLE ... MODIFY
 * statement.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.SqlSourceBuilder;

public class MNotNullConstraint extends MConstraint
{
   private final MColumn column;
   
   public MNotNullConstraint(IMTable table, MColumn ncColumn, String name)
   {
      super(table, name, ConstraintType.NOT_NULL);
      this.column = ncColumn;
   }
   
   @Override
   public SqlScript makeScript(SqlScript bld)
   {
      // "owner" qualifies the table name and "uppercase" is handed to the builder; output reads
      // like ALTER TABLE T MODIFY C CONSTRAINT N NOT NULL.
      boolean fullyQualified = bld.isOptionSelected("owner");

      SqlSourceBuilder ssb = new SqlSourceBuilder(bld.isOptionSelected("uppercase"));
      ssb.append("ALTER TABLE ");
      ssb.appendName(getParent().getDisplayName(fullyQualified));
      ssb.append("\n  MODIFY ");
      ssb.appendName(column.getDisplayName());
      // Generated names are left out, so only user-named constraints carry a CONSTRAINT clause.
      if (!isGeneratedName())
      {
         ssb.append("\n  CONSTRAINT ");
         ssb.appendName(getDisplayName());
      }
      ssb.append(" NOT NULL");

      appendStateClauses(ssb);
      
      bld.append(ssb.toString());
      return bld;
   }

   public MColumn getColumn()
   {
      return column;
   }
}
