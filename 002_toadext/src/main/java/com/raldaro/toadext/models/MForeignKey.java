/*
 * Extends the constraint model for foreign keys. initMember also reads the delete rule and runs a
 * second dictionary query that pairs each key column with its referenced column. It looks up each
 * referenced table through the connection's schemas. makeScript turns these pairs into an ALTER
 * TABLE ... ADD FOREIGN KEY ... REFERENCES statement. getReferencedTable and makeScript read the
 * first pair, so relations must be loaded before either is called.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MForeignKey extends MConstraint {

    /**
     * Joins the key's columns to the referenced constraint's columns by POSITION, so the nth key
     * column pairs with the nth referenced column, in key order. Double quotes are stripped from
     * the key column name before it is looked up on the parent table.
     */
    private static final String REF_COLUMNS =
                    "SELECT C2.TABLE_NAME REF_TABLE,C.R_OWNER REF_TABLE_OWNER,REPLACE(C1.COLUMN_NAME,'\"','') COLUMN_NAME,C2.COLUMN_NAME REFERENCED_COLUMN\n" +
                    "  FROM ALL_CONSTRAINTS C,ALL_CONS_COLUMNS C1,ALL_CONS_COLUMNS C2,ALL_CONSTRAINTS R\n" +
                    " WHERE C.OWNER=? AND C.TABLE_NAME=? AND C.CONSTRAINT_NAME=?\n" +
                    "   AND C.OWNER=C1.OWNER AND C.CONSTRAINT_NAME=C1.CONSTRAINT_NAME\n" +
                    "   AND C.R_OWNER=C2.OWNER AND C.R_CONSTRAINT_NAME=C2.CONSTRAINT_NAME AND C1.POSITION=C2.POSITION\n" +
                    "   AND C.R_OWNER=R.OWNER AND C.R_CONSTRAINT_NAME=R.CONSTRAINT_NAME\n" +
                    " ORDER BY C1.POSITION";

    private DeleteRule deleteRule;
    private final List<Relation> relations = new ArrayList<Relation>();

    public MForeignKey(IMTable parent,String name) {
        super(parent,name,ConstraintType.FOREIGN_KEY);
    }

    public List<Relation> getRelations() {
        return Collections.unmodifiableList(relations);
    }

    /**
     * Taken from the first relation. With an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public IQueryable getReferencedTable() {
        return relations.get(0).getReferencedTable();
    }

    @Override
    void initMember(IDataset ds) {
        super.initMember(ds);
        // findByName throws IllegalArgumentException for any DELETE_RULE text not listed in
        // DeleteRule.
        setDeleteRule(DeleteRule.findByName(ds.getString("DELETE_RULE")));

        Object[] params = { getSchema().getName(),getParent().getName(),getName() };
        IDataset rel = SqlRunnable.fetch(getConnection().getSqlExecutor(),new SqlCommand(REF_COLUMNS,params));
        // Cleared so that a reload replaces the pairs instead of appending duplicates.
        relations.clear();
        while(rel.next()) {
            IMSchema ss = getConnection().getSchema(rel.getString("REF_TABLE_OWNER"));
            String tbl = rel.getString("REF_TABLE");
            // Looks for a table first and falls back to a snapshot with the same name.
            IQueryable tt = ss.getTable(tbl) != null ? ss.getTable(tbl) : ss.getSnapshot(tbl);
            addRelation(getParent().getColumn(rel.getString("COLUMN_NAME")),tt,tt.getColumn(rel.getString("REFERENCED_COLUMN")));
        }
    }

    void addRelation(MColumn column,IQueryable refTable,MColumn refColumn) {
        relations.add(new Relation(column,refTable,refColumn));
    }

    public DeleteRule getDeleteRule() {
        return deleteRule;
    }

    void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }

    /**
     * The "uppercase" option goes to the builder, and "owner" qualifies both table names. A
     * generated (system) name is left out, so the database assigns a new one.
     */
    public SqlScript makeScript(SqlScript s)  {
        SqlSourceBuilder b = new SqlSourceBuilder(s.isOptionSelected("uppercase"));

        b.append("ALTER TABLE ");
        b.appendName(getParent().getDisplayName(s.isOptionSelected("owner")));

        b.append("\n  ADD ");
        if(!isGeneratedName()) {
            b.append("CONSTRAINT ");
            b.appendName(getDisplayName());
            b.append("\n  ");
        }

        b.append("FOREIGN KEY (");
        for(int i = 0;i < relations.size();i++) {
            if(i > 0)
                b.append(",");
            b.appendName(relations.get(i).getColumn().getDisplayName());
        }
        b.append(")\n  REFERENCES ");

        b.appendName(getReferencedTable().getDisplayName(s.isOptionSelected("owner")));
        // Only the first relation is checked. If its referenced column is null, REFERENCES names
        // the table alone.
        if(relations.get(0).getReferencedColumn() != null) {
            b.append(" (");
            for(int i = 0;i < relations.size();i++) {
                if(i > 0)
                    b.append(",");
                b.appendName(relations.get(i).getReferencedColumn().getDisplayName());
            }
            b.append(")");
        }

        // NO ACTION is the database default, so it is not written.
        if(getDeleteRule() != DeleteRule.NO_ACTION) {
            b.append("\n  ON DELETE ");
            b.append(getDeleteRule().getName());
        }

        appendStateClauses(b);

        s.append(b.toString());
        return s;
    }

    public static enum DeleteRule {
        NO_ACTION("NO ACTION"),
        SET_NULL("SET NULL"),
        CASCADE("CASCADE");

        private final String name;

        private DeleteRule(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches the exact dictionary text, for example "SET NULL" gives SET_NULL.
         */
        public static DeleteRule findByName(String name) {
            for(DeleteRule rule : DeleteRule.values()) {
                if(rule.getName().equals(name))
                    return rule;
            }
            throw new IllegalArgumentException("unknown Delete Rule");
        }
    }

    /**
     * One key column paired with its referenced table and column. The fields are final and set
     * only by the package-private constructor.
     */
    public static class Relation  {

        private final MColumn column;
        private final IQueryable referencedTable;
        private final MColumn referencedColumn;

        Relation(MColumn column,IQueryable referencedTable,MColumn referencedColumn) {
            this.column = column;
            this.referencedTable = referencedTable;
            this.referencedColumn = referencedColumn;
        }

        public MColumn getColumn() {
            return column;
        }

        public MColumn getReferencedColumn() {
            return referencedColumn;
        }

        public IQueryable getReferencedTable() {
            return referencedTable;
        }
    }
}
