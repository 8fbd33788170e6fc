/*
 * Models the body of a package, tied to its package specification as owner.
 */
package com.raldaro.toadext.models;

public class MPackageBody extends AbstractBody<IMPackage> implements IPackageBody
{
   public MPackageBody(IMPackage owner)
   {
      super(owner, ModelType.PACKAGE_BODY);
   }
}
