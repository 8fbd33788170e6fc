/*
 * Abstract base for stored functions, tagged ModelType.FUNCTION under a schema.
 */
package com.raldaro.toadext.models;

public abstract class MFunction extends AbstractStoredProcedure implements IMFunction {

    protected MFunction(IMSchema parent,String name) {
        super(parent,name,ModelType.FUNCTION);
    }
}
