package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.oracle.models.MOraProcedure;

public class ProceduresResolver extends AbstractStoredProcedureResolver<MOraProcedure> {

    public ProceduresResolver(IMSchema schema) {
        super(schema, "PROCEDURE", 7);
    }

    @Override
    protected MOraProcedure createModel(IMSchema schema, String name) {
        return new MOraProcedure(schema, name);
    }
}
