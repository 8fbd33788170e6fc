/*
 * Models a schema-owned Java source on the stored-procedure base with type JAVA_SOURCE.
 */
package com.raldaro.toadext.models;

public abstract class MJavaSource extends AbstractStoredProcedure implements IMJavaSource
{
   protected MJavaSource(IMSchema owner, String name)
   {
      super(owner, name, ModelType.JAVA_SOURCE);
   }
}
