package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.oracle.models.MOraFunction;

public class FunctionsResolver extends AbstractStoredProcedureResolver<MOraFunction> {

    public FunctionsResolver(IMSchema schema) {
        super(schema, "FUNCTION", 8);
    }

    @Override
    protected MOraFunction createModel(IMSchema schema, String name) {
        return new MOraFunction(schema, name);
    }
}
