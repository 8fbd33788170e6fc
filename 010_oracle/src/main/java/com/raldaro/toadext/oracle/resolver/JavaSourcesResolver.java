package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.oracle.models.MOraJavaSource;

public class JavaSourcesResolver extends AbstractStoredProcedureResolver<MOraJavaSource> {

    public JavaSourcesResolver(IMSchema schema) {
        super(schema, "JAVA SOURCE", 28);
    }

    @Override
    protected MOraJavaSource createModel(IMSchema schema, String name) {
        return new MOraJavaSource(schema, name);
    }
}
