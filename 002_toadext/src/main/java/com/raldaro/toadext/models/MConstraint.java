/*
 * Models one table constraint read from the Oracle data dictionary and builds ALTER TABLE scripts
 * to rename or drop it. The nested Resolver reads all constraint rows of one table, picks a
 * subclass from the one-letter CONSTRAINT_TYPE code, fills it through initMember and puts it in
 * the collection. load does the same for a single named constraint. Both get their query from
 * Resolver.getQueryString, which looks at the schema, the connection's privileges and the server
 * version. Subclasses write their creation DDL in makeScript and end it with appendStateClauses.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.text.MessageFormat;

public class MConstraint extends AbstractStoredDBO {

    /**
     * Defaults to true, so a constraint that has not been loaded yet writes no DISABLE clause in
     * appendStateClauses.
     */
    private boolean enabled = true;
    private boolean deferrable;
    private boolean deferred;
    private boolean validated;
    private boolean generated;
    private String indexOwner;
    private String indexName;

    /**
     * Fixed at construction: subclasses pass their own type, and the Resolver passes UNKNOWN for
     * type codes it does not map.
     */
    private final ConstraintType constraintType;

    /**
     * MessageFormat patterns: {0} is the table's owner-qualified display name. Rename wraps both
     * constraint names in double quotes so their exact case is kept.
     */
    private static final String CMD_DROP = "ALTER TABLE {0} DROP CONSTRAINT {1}";
    private static final String CMD_RENAME = "ALTER TABLE {0} RENAME CONSTRAINT \"{1}\" TO \"{2}\"";

    /**
     * Used for servers older than 9.0 and returns NULL for both index columns. GENERATED is
     * decoded to 0 for 'USER NAME' and to 1 for anything else, and initMember reads that as the
     * generated-name flag. The binds are owner, table and a LIKE pattern for the name.
     */
    private static final String CONSTRAINTS_V8 = "SELECT CONSTRAINT_NAME,CONSTRAINT_TYPE,NULL INDEX_OWNER,NULL INDEX_NAME,\n" + 
                               "       STATUS,DELETE_RULE,DEFERRABLE,DEFERRED,VALIDATED,DECODE(GENERATED,'USER NAME',0,1) GENERATED,SEARCH_CONDITION\n" + 
                               "  FROM ALL_CONSTRAINTS\n" + 
                               " WHERE OWNER=? AND TABLE_NAME=? AND CONSTRAINT_NAME LIKE ?";
    
    /**
     * NVL falls back to the constraint owner when INDEX_OWNER is null, so getUsedIndex can build
     * an owner-qualified key.
     */
    private static final String CONSTRAINTS = "SELECT CONSTRAINT_NAME,CONSTRAINT_TYPE,NVL(INDEX_OWNER,OWNER) INDEX_OWNER,INDEX_NAME,\n" +
                               "       STATUS,DELETE_RULE,DEFERRABLE,DEFERRED,VALIDATED,DECODE(GENERATED,'USER NAME',0,1) GENERATED,SEARCH_CONDITION\n" +
                               "  FROM ALL_CONSTRAINTS\n" +
                               " WHERE OWNER=? AND TABLE_NAME=? AND CONSTRAINT_NAME LIKE ?";


    /**
     * Reads DBA_CONSTRAINTS for other schemas when the connection is privileged. It takes the same
     * three binds as the other queries.
     */
    private static final String OTHER_SCHEMA_CONSTRAINTS_PRIVILEGED =
        "SELECT CONSTRAINT_NAME,CONSTRAINT_TYPE,NVL(INDEX_OWNER,OWNER) INDEX_OWNER,INDEX_NAME,\n" + "" +
                    "STATUS,DELETE_RULE,DEFERRABLE,DEFERRED,VALIDATED,DECODE(GENERATED,'USER NAME',0,1) GENERATED,SEARCH_CONDITION\n" + "" +
                    "FROM SYS.DBA_CONSTRAINTS CON\n" + "" +
                    "WHERE  CON.OWNER = ? AND TABLE_NAME=? AND CONSTRAINT_NAME LIKE ?\n" + "ORDER BY CON.CONSTRAINT_NAME";

    private static final String DEFAULT_CONSTRAINTS = "SELECT CONSTRAINT_NAME,CONSTRAINT_TYPE,NVL(INDEX_OWNER,OWNER) INDEX_OWNER,INDEX_NAME,\n" +
                                        "   STATUS,DELETE_RULE,DEFERRABLE,DEFERRED,VALIDATED,DECODE(GENERATED,'USER NAME',0,1) GENERATED,SEARCH_CONDITION\n" +
                                        "FROM SYS.USER_CONSTRAINTS CON WHERE CON.OWNER = ? AND TABLE_NAME=? AND CONSTRAINT_NAME LIKE ? ORDER BY CON.CONSTRAINT_NAME";


    /**
     * Binds the constraint's own name as the LIKE pattern and uses only the first row. Returns
     * false and leaves every field unchanged when no row comes back.
     */
    static boolean load(MConstraint cons, ISqlExecutor exec){

        Object[] params = { cons.getSchema().getName(),cons.getParent().getName(),cons.getName() };

        IDataset ds = SqlRunnable.fetch(exec,new SqlCommand(Resolver.getQueryString(cons.getSchema(),exec),params));
        if(ds.next()){
           cons.initMember(ds);
           return true;
        }
        return false;
    }

    /**
     * Maps dictionary text to flags by exact string match. The deferrable flag is set before the
     * deferred flag because setDeferred throws when deferred is true and deferrable is still
     * false.
     */
    void initMember(IDataset ds) {
        setIndexOwner(ds.getString("INDEX_OWNER"));
        setIndexName(ds.getString("INDEX_NAME"));
        setEnabled(ds.getString("STATUS").equals("ENABLED"));
        setValidated(ds.getString("VALIDATED").equals("VALIDATED"));
        setDeferrable(ds.getString("DEFERRABLE").equals("DEFERRABLE"));
        setDeferred(ds.getString("DEFERRED").equals("DEFERRED"));
        setGeneratedName(ds.getInt("GENERATED") == 1);
    }

    /**
     * Only builds the statement. The instance method rename(String) runs it.
     */
    public static SqlScript rename(MConstraint cons,String newName) {
        SqlScript s = new SqlScript();
        s.append(MessageFormat.format(CMD_RENAME,cons.getParent().getDisplayName(true),cons.getName(),newName));
        return s;
    }

    public static SqlScript drop(MConstraint cons) {
        SqlScript s = new SqlScript();
        s.append(MessageFormat.format(CMD_DROP,cons.getParent().getDisplayName(true),cons.getDisplayName()));
        return s;
    }

    /**
     * Bound to one table. The table's schema goes to the base resolver, which getCommand reads
     * back as super.schema.
     */
    static class Resolver extends AbstractResolver<MConstraint> {
        private final IMTable table;

        Resolver(IMTable table) {
            super(table.getSchema());
            this.table = table;
        }

        /**
         * Builds one model object per dictionary row. The args are ignored. initMember is virtual,
         * so a foreign key row also runs MForeignKey's extra column query here.
         */
        public void resolve(IModelCollection<MConstraint> col, Object... args) {
            IDataset ds = fetch();
            while(ds.next()) {
                MConstraint c;
                // Codes other than C, P, R and U become a plain MConstraint of type UNKNOWN.
                switch(ds.getString("CONSTRAINT_TYPE").charAt(0)) {
                    case 'C':
                        String searchCond = ds.getString("SEARCH_CONDITION");
                        c = null;
                        // A check constraint counts as NOT NULL only if its condition is exactly
                        // "COL" IS NOT NULL (with quotes) or COL IS NOT NULL for some column of
                        // this table. For example, a condition of "EMP_ID" IS NOT NULL yields an
                        // MNotNullConstraint on EMP_ID. The first matching column wins, and any
                        // other condition gives an MCheckConstraint.
                        for(MColumn cc : table.getColumns()) {
                            if(new StringBuilder("\"").append(cc.getName()).append("\" IS NOT NULL").toString().equals(searchCond) ||
                                            new StringBuilder(String.valueOf(cc.getName())).append(" IS NOT NULL").toString().equals(searchCond)) {
                                c = new MNotNullConstraint(table,cc,ds.getString("CONSTRAINT_NAME"));
                                break;
                            }
                        }
                        if(c == null)
                            c = new MCheckConstraint(table,ds.getString("CONSTRAINT_NAME"));
                        break;
                    case 'P':
                        c = new MPrimaryKey(table,ds.getString("CONSTRAINT_NAME"));
                        break;
                    case 'R':
                        c = new MForeignKey(table,ds.getString("CONSTRAINT_NAME"));
                        break;
                    case 'U':
                        c = new MUniqueConstraint(table,ds.getString("CONSTRAINT_NAME"));
                        break;
                    default:
                        c = new MConstraint(table,ds.getString("CONSTRAINT_NAME"),ConstraintType.UNKNOWN);
                }
                c.initMember(ds);
                col.put(c);
            }
        }

        /**
         * "%" matches every constraint name, so resolve receives all constraints of the table.
         */
        private Object[] getParameters() {
            return new Object[] { table.getSchema().getName(),table.getName(),"%" };
        }

        /**
         * The checks run in a fixed order: default schema, then privileged connection, then server
         * version. For example, version 8.1 selects CONSTRAINTS_V8, while 9.0 or higher selects
         * CONSTRAINTS.
         */
        static String getQueryString(IMSchema schema,ISqlExecutor exec) {
            if(schema.isDefaultSchema())
                return MConstraint.DEFAULT_CONSTRAINTS;
            if(isConnectionPrivileged(schema))
                return MConstraint.OTHER_SCHEMA_CONSTRAINTS_PRIVILEGED;
            return exec.getVersion() < 9.0 ? MConstraint.CONSTRAINTS_V8 : MConstraint.CONSTRAINTS;
        }

        @Override
        protected SqlCommand getCommand(Object... args) {
            return new SqlCommand(getQueryString(super.schema,getSqlExecutor()),getParameters());
        }
    }

    public MConstraint(IMTable parent,String name,ConstraintType type) {
        super(parent,name,type);
        this.constraintType = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ConstraintType getType() {
        return constraintType;
    }

    /**
     * The base type adds nothing and returns the script unchanged. Subclasses append their own
     * DDL.
     */
    public SqlScript makeScript(SqlScript s){
        return s;
    }

    /**
     * A deferrable, deferred and disabled constraint gets the tail DEFERRABLE INITIALLY DEFERRED
     * followed by DISABLE, each on its own indented line. The validated flag is not written.
     */
    protected void appendStateClauses(SqlSourceBuilder b) {
        if(isDeferrable()) {
            b.append("\n  DEFERRABLE INITIALLY ");
            b.append(isDeferred() ? "DEFERRED" : "IMMEDIATE");
        }
        if(!isEnabled())
            b.append("\n  DISABLE");
    }

    String getIndexName() {
        return indexName;
    }

    void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Looks up the parent table's indexes by the key OWNER.NAME. When both index fields are null,
     * the key is the string null.null.
     */
    public MIndex getUsedIndex() {
        return (MIndex)getParent().getIndexes().get(indexOwner+"."+indexName);
    }

    String getIndexOwner() {
        return indexOwner;
    }

    void setIndexOwner(String indexOwner) {
        this.indexOwner = indexOwner;
    }

    public boolean isValidated() {
        return validated;
    }

    void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isDeferrable() {
        return deferrable;
    }

    void setDeferrable(boolean deferrable) {
        this.deferrable = deferrable;
    }

    public boolean isDeferred() {
        return deferred;
    }

    /**
     * Setting false is always allowed. Setting true requires setDeferrable(true) first.
     */
    void setDeferred(boolean deferred) {
        if(!isDeferrable() && deferred)
            throw new IllegalArgumentException("isDeferrable() must be true");
        this.deferred = deferred;
    }

    /**
     * The local name is changed only if the script succeeds, so the model keeps matching the
     * database after a failure.
     */
    public boolean rename(String newName) {
        boolean b = runScript(null,MConstraint.rename(this,newName));
        if(b)
            setName(newName);
        return b;
    }

    public boolean isGeneratedName() {
        return generated;
    }

    void setGeneratedName(boolean generated) {
        this.generated = generated;
    }

    /**
     * Re-reads this constraint through load, matched by its current name.
     */
    protected boolean reload() {
        return load(this,getConnection().getSqlExecutor());
    }

    /**
     * The cast holds because the constructor takes only an IMTable as parent.
     */
    public IMTable getParent() {
        return (IMTable)super.getParent();
    }
}
