/*
 * Models a schema-owned standalone procedure on the stored-procedure base with type PROCEDURE.
 */
package com.raldaro.toadext.models;

public abstract class MProcedure extends AbstractStoredProcedure implements IMProcedure
{
   protected MProcedure(IMSchema owner, String name)
   {
      super(owner, name, ModelType.PROCEDURE);
   }
}
