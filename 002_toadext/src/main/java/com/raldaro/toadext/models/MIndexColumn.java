/*
 * Models one column of an index, with its sort direction, position and optional expression, loaded
 * by Resolver from ALL_IND_COLUMNS outer-joined to ALL_IND_EXPRESSIONS. Columns are equal when
 * they belong to equal indexes and share a name; hashCode uses the name alone, which stays
 * consistent with that. Columns of indexes on XML tables display by their plain name.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class MIndexColumn extends NamedModel
{
   /**
    * False means ascending, so isAscending is simply its negation.
    */
   private boolean descending = false;
   private int position = 0;
   /**
    * Stays null when the outer join finds no expression row for the column.
    */
   private String expression;
   
   MIndexColumn(MIndex index, String name)
   {
      super(index, name);
   }
   
   public boolean isAscending()
   {
      return !descending;
   }
   
   public boolean isDescending()
   {
      return descending;
   }
   
   public void setDescending(boolean descending)
   {
      this.descending = descending;
   }

   void setPosition(int pos)
   {
      position = pos;
   }

   public int getPosition()
   {
      return position;
   }
   
   public String getExpression()
   {
      return expression;
   }
   
   public void setExpression(String expression)
   {
      this.expression = expression;
   }

   @Override
   public MIndex getParent()
   {
      return (MIndex) super.getParent();
   }

   @Override
   public int hashCode()
   {
      return getName().hashCode();
   }
   
   @Override
   public boolean equals(Object o)
   {
      if (o instanceof MIndexColumn)
      {
         MIndexColumn c = (MIndexColumn) o;
         // The parent comparison uses MIndex.equals, that is the owner-dot-name string.
         return c.getParent().equals(getParent()) && c.getName().equals(getName());
      }
      return false;
   }
   
   
   @Override
   public String getDisplayName()
   {
      // columns of XML tables are shown by their plain name
      MIndex ix = getParent();
      if (ix.getParent() instanceof IMTable && ((IMTable) ix.getParent()).isXmlTable())
         return getName();
      return super.getDisplayName();
   }
   
   // ---------------------------------------------------------------------------------------------------------------------
   // RESOLVER
   // ---------------------------------------------------------------------------------------------------------------------
   
   
   private static final String COLUMNS = "SELECT C.COLUMN_NAME,C.DESCEND,E.COLUMN_EXPRESSION\n  FROM ALL_IND_COLUMNS C, SYS.ALL_IND_EXPRESSIONS E\n WHERE C.INDEX_OWNER=? AND C.INDEX_NAME=?\n"
         + "   AND C.INDEX_NAME=E.INDEX_NAME(+) AND C.INDEX_OWNER=E.INDEX_OWNER(+) AND C.TABLE_NAME=E.TABLE_NAME(+) AND C.TABLE_OWNER=E.TABLE_OWNER(+) AND C.COLUMN_POSITION=E.COLUMN_POSITION(+)\n"
         + " ORDER BY C.COLUMN_POSITION";

   static class Resolver implements IModelResolver<MIndexColumn>
   {
      private final MIndex index;

      Resolver(MIndex index)
      {
         this.index = index;
      }

      public IMConnection getConnection()
      {
         return index.getConnection();
      }

      public void resolve(IModelCollection<MIndexColumn> child, Object... args)
      {
         // Binds the index's schema name and index name as INDEX_OWNER and INDEX_NAME.
         Object[] binds = { index.getSchema().getName(), index.getName() };
         ISqlExecutor executor = getConnection().getSqlExecutor();
         IDataset ds = SqlRunnable.fetch(executor, new SqlCommand(COLUMNS, binds));
         while (ds.next())
         {
            MIndexColumn column = new MIndexColumn(index, ds.getString("COLUMN_NAME"));
            // Only exact "DESC" marks the column descending.
            column.setDescending(ds.getString("DESCEND").equals("DESC"));
            column.setExpression(ds.getString("COLUMN_EXPRESSION"));
            // Position comes from the dataset row counter plus one, not from COLUMN_POSITION, so
            // it follows index order only because the query sorts by COLUMN_POSITION.
            column.setPosition(ds.getRow() + 1);
            child.put(column);
         }
      }
   }
}
