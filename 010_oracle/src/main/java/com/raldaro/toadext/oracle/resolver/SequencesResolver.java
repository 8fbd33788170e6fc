/*
 * Loads Oracle sequence models for one schema from the data dictionary and refreshes single
 * sequences from it. getListSql picks one of three queries (USER_ views for the default schema,
 * DBA_ views when the session holds SELECT ANY DICTIONARY, ALL_ views otherwise), and
 * getParameters builds a bind array that matches it: the name pattern alone for the default
 * schema, owner then pattern for any other. resolve binds "%" to read every sequence into new
 * MOraSequence objects, while refreshModel binds one name and rewrites an existing model. Both
 * copy each row's columns through initModel.
 */
package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.oracle.models.MOraSequence;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.math.BigDecimal;

/**
 * Resolves the sequences of the schema given at construction.
 */
public class SequencesResolver implements IModelResolver<IMSequence> {
    private static final String   DEFAULT_SCHEMA_SQL =
    "SELECT S.SEQUENCE_NAME,S.MIN_VALUE,S.MAX_VALUE,S.INCREMENT_BY,S.CYCLE_FLAG,\n"+
    "       S.ORDER_FLAG,S.CACHE_SIZE,S.LAST_NUMBER,O.CREATED,O.LAST_DDL_TIME\n"+
    "  FROM SYS.USER_OBJECTS O, SYS.USER_SEQUENCES S\n"+
    " WHERE O.OBJECT_TYPE = 'SEQUENCE' AND  S.SEQUENCE_NAME LIKE ? AND O.OBJECT_NAME=S.SEQUENCE_NAME\n" +
    " ORDER BY S.SEQUENCE_NAME";
    private static final String   OTHER_SCHEMA_SQL =
    "SELECT S.SEQUENCE_NAME,S.MIN_VALUE,S.MAX_VALUE,S.INCREMENT_BY,S.CYCLE_FLAG,\n"+
    "       S.ORDER_FLAG,S.CACHE_SIZE,S.LAST_NUMBER,O.CREATED,O.LAST_DDL_TIME\n"+
    "  FROM SYS.ALL_SEQUENCES S, SYS.ALL_OBJECTS O\n"+
    " WHERE S.SEQUENCE_OWNER=? AND S.SEQUENCE_NAME LIKE ?\n"+
    "   AND S.SEQUENCE_NAME=O.OBJECT_NAME AND S.SEQUENCE_OWNER=O.OWNER";
    private static final String   PRIVILEGED_SQL =
    "SELECT S.SEQUENCE_NAME,S.MIN_VALUE,S.MAX_VALUE,S.INCREMENT_BY,S.CYCLE_FLAG,"+
    "       S.ORDER_FLAG,S.CACHE_SIZE,S.LAST_NUMBER,O.CREATED,O.LAST_DDL_TIME\n"+
    "  FROM SYS.DBA_OBJECTS O, SYS.DBA_SEQUENCES S\n"+
    " WHERE O.OBJECT_TYPE='SEQUENCE' AND O.OWNER=? AND S.SEQUENCE_NAME LIKE ? AND O.OBJECT_NAME=S.SEQUENCE_NAME AND O.OWNER=S.SEQUENCE_OWNER\n"+
    " ORDER BY S.SEQUENCE_NAME";

    private final IMSchema schema;

    public SequencesResolver(IMSchema schema) {
      this.schema = schema;
    }

    public void resolve(IModelCollection<IMSequence> list, Object... hints) {
        final IMConnection connection = schema.getConnection();
        // "%" matches every name under LIKE, so all sequences are read; for a non-default schema
        // named HR the array is {"HR", "%"}.
        final Object[] pars = getParameters(schema, "%");
        // The SQL and the parameters are both chosen from the same schema, which keeps the
        // placeholder count in step with the array length.
        final IDataset dataset = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(getListSql(schema), pars));
        while (dataset.next()) {
            String seqName = dataset.getString("SEQUENCE_NAME");
            MOraSequence sequence = new MOraSequence(schema, seqName);
            initModel(sequence, dataset);
            list.put(sequence);
        }
    }

    /**
     * Uses the sequence's own schema rather than the resolver's field. The name fills the LIKE
     * placeholder, only the first returned row is read, and false means no row came back and the
     * model was not touched.
     */
    public boolean refreshModel(MOraSequence sequence) {
        final IMSchema schema = sequence.getSchema();
        final IMConnection connection = schema.getConnection();
        final Object[] pars = getParameters(schema, sequence.getName());
        final IDataset dataset = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(getListSql(schema), pars));
        if(dataset.next()){
          initModel(sequence, dataset);
          return true;
        }
        return false;
    }

    private void initModel(MOraSequence sequence, IDataset dataset) {
      // Only the flag value "Y" counts as true; any other value gives false.
      sequence.setCycle(dataset.getString("CYCLE_FLAG").equals("Y"));
      sequence.setOrder(dataset.getString("ORDER_FLAG").equals("Y"));
      sequence.setIncrementBy(dataset.getInt("INCREMENT_BY"));
      sequence.setCacheSize(dataset.getInt("CACHE_SIZE"));

      // Limits and the last number are read as BigDecimal and kept as BigInteger because sequence
      // bounds can exceed the range of long; toBigInteger drops any fractional part.
      sequence.setMinValue(((BigDecimal)dataset.get("MIN_VALUE")).toBigInteger());
      sequence.setMaxValue(((BigDecimal)dataset.get("MAX_VALUE")).toBigInteger());
      sequence.setCurrentValue(((BigDecimal)dataset.get("LAST_NUMBER")).toBigInteger());

      sequence.setCreationDate(dataset.getDate("CREATED"));
      sequence.setModificationDate(dataset.getDate("LAST_DDL_TIME"));
    }

    private static Object[] getParameters(IMSchema schema, String seqName) {
        // The owner goes first because the non-default queries place the owner placeholder before
        // the name pattern.
        return schema.isDefaultSchema() ? new Object[]{seqName} : new Object[]{schema.getName(),seqName};
    }

    /**
     * The default-schema check comes first, so the USER_ query is used for it even when the
     * session is privileged.
     */
    private String getListSql(final IMSchema schema) {
        final IMConnection connection = schema.getConnection();
        if (schema.isDefaultSchema()) {
            return DEFAULT_SCHEMA_SQL;
        }
        else if (connection.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)) {
            return PRIVILEGED_SQL;
        }
        else {
            return OTHER_SCHEMA_SQL;
        }

    }
}
