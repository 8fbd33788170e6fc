/*
 * Models a PL/SQL package and lazily exposes its functions and procedures with their parameters,
 * all read from SYS.ALL_ARGUMENTS by the object id set through setObjectID. getMethods runs
 * METHOD_LIST once, and each Procedure or Function constructor registers itself in the package's
 * collection. Parameters are built per method from one shared argument list, fetched once per
 * package and filtered by method name and overload. Changing the object id drops both caches so
 * the next access queries again.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class MPackage extends AbstractStoredProcedure implements IMPackage
{
   /**
    * Bound into both queries; it has to be set before methods or arguments are first read.
    */
   private int objectID;
   private ModelCollection<IMethod> methods;
   private List<Argument> allArguments;
   private MPackageBody body;
   
   protected MPackage(IMSchema owner, String name)
   {
      super(owner, name, ModelType.PACKAGE);
   }

   public MPackageBody getBody()
   {
      return body;
   }
   
   public void setBody(MPackageBody body)
   {
      this.body = body;
   }

   public IMethod getMethod(String name)
   {
      for (IMethod method : getMethods())
         if (method.getName().equals(name))
            return method;
      return null;
   }

   public IModelCollection<IMethod> getMethods()
   {
      // The collection is assigned before Method.load because each Method constructor calls
      // getMethods() to register itself and needs the field non-null by then.
      if (methods == null)
      {
         methods = new ModelCollection<IMethod>();
         Method.load(this);
      }
      return methods;
   }

   public void setObjectID(int objectID)
   {
      this.objectID = objectID;
      // Clears both caches so arguments and methods are fetched again for the new id.
      allArguments = null;
      methods = null;
   }
   
   private List<Argument> getAllArguments()
   {
      if (allArguments == null)
      {
         allArguments = new ArrayList<MPackage.Argument>();
         Object[] binds = { objectID };
         IDataset ds = SqlRunnable.fetch(getConnection().getSqlExecutor(), new SqlCommand(ALL_ARGUMENTS, binds));
         while (ds.next())
            allArguments.add(new Argument(ds.getString("OBJECT_NAME"), ds.getString("ARGUMENT_NAME"), ds.getString("IN_OUT"), ds.getString("TYPE"), ds.getString("OVERLOAD")));
      }
      return allArguments;
   }
   
   /**
    * Returns a new list of the arguments matching both method name and overload, in query order
    * (overload, then position); an unknown pair yields an empty list.
    */
   List<Argument> getArguments(String method, String overload)
   {
      List<Argument> lst = new ArrayList<MPackage.Argument>();
      for (Argument a : getAllArguments())
         if (method.equals(a.method) && overload.equals(a.overload))
            lst.add(a);
      return lst;
   }

   // ---------------------------------------------------------------------------------------------------------------------
   // ARGUMENT
   // ---------------------------------------------------------------------------------------------------------------------
   
   
   private static class Argument
   {
      /**
       * overload is "1" for non-overloaded methods, matching the NVL in METHOD_LIST so the two
       * queries pair up.
       */
      final String method, name, direction, type, overload;
      
      Argument(String method, String name, String direction, String type, String overload)
      {
         this.method = method;
         this.name = name;
         this.direction = direction;
         this.type = type;
         this.overload = overload;
      }
   }

   // ---------------------------------------------------------------------------------------------------------------------
   // FUNCTION/PROCEDURE
   // ---------------------------------------------------------------------------------------------------------------------
   

   abstract static class Method extends AbstractDBO implements IMethod
   {
      private final String overload;
      private List<Parameter> parameters;
      private DataType returnDataType;
      
      /**
       * One row per method name and overload; a method whose lowest argument position is 0 has a
       * return value and becomes a Function, otherwise a Procedure. The new objects need no
       * storing here because their constructors add them to the package.
       */
      static void load(MPackage owner)
      {
         Object[] binds = { owner.objectID };
         IDataset ds = SqlRunnable.fetch(owner.getConnection().getSqlExecutor(), new SqlCommand(METHOD_LIST, binds));
         while (ds.next())
         {
            String overload = ds.getString("OVERLOAD");
            if ("procedure".equals(ds.getString("TYPE")))
               new Procedure(owner, ds.getString("OBJECT_NAME"), overload);
            else
               new Function(owner, ds.getString("OBJECT_NAME"), overload);
         }
      }

      Method(MPackage owner, String name, String overload, ModelType type)
      {
         super(owner, name, type);
         this.overload = overload;
         owner.getMethods().put(this);
      }

      @Override
      public MPackage getParent()
      {
         return (MPackage) super.getParent();
      }

      @Override
      public String toString()
      {
         return getName() + "#" + overload;
      }
      
      public List<Parameter> getParameters()
      {
         if (parameters == null)
         {
            parameters = new ArrayList<Parameter>();
            // Filters the package's shared argument list by this method's name and overload.
            List<Argument> arguments = getParent().getArguments(getName(), overload);
            for (Argument a : arguments)
            {
               String name = OraUtil.makeDisplayName(a.name);
               String type = OraUtil.makeDisplayName(a.type);

               // an unnamed argument is the function's return value
               if (name == null)
               {
                  returnDataType = new DataType(null, type, 0, 0, null);
                  continue;
               }
               // Each parameter is described as name, direction, type separated by spaces; the
               // direction arrives as IN, OUT or IN OUT because the query replaces "/" with a
               // space.
               parameters.add(new Parameter(name + " " + a.direction + " " + type));               
            }
         }
         return parameters;
      }
      
      protected DataType getReturnDataType()
      {
         // returnDataType is only set as a side effect of building the parameters, so the first
         // call triggers that.
         if (parameters == null)
            getParameters();
         return returnDataType;
      }

      public String getParameterString()
      {
         List<Parameter> parameters = getParameters();
         // The empty case returns early, as setCharAt(0) below needs at least one character.
         if (parameters.size() == 0)
            return "()";
         
         StringBuilder sb = new StringBuilder();
         
         for (Parameter p : parameters)
         {
            sb.append(',').append(p.getName());
            if (p.isDirection(Parameter.IN))
               sb.append(" in");
            if (p.isDirection(Parameter.OUT))
               sb.append(" out");
            if (p.isDirection(Parameter.NOCOPY))
               sb.append(" nocopy");
            sb.append(' ').append(p.getDataType());
         }
         // Each parameter was prefixed with a comma, so replacing the first one turns ",a …,b …"
         // into "(a …,b …" before the closing parenthesis.
         sb.setCharAt(0, '(');
         sb.append(')');
         return sb.toString();
      }
      
      // ---------------------------------------------------------------------------------------------------------------------
      // RESOLVER
      // ---------------------------------------------------------------------------------------------------------------------

      
      private static final String METHOD_LIST = "SELECT OBJECT_NAME,DECODE(MIN(POSITION),0,'function','procedure') TYPE, NVL(OVERLOAD,'1') OVERLOAD\n  FROM SYS.ALL_ARGUMENTS\n WHERE OBJECT_ID=? GROUP BY OBJECT_NAME, NVL(OVERLOAD,'1')";
   }

   public static class Procedure extends Method
   {
      public Procedure(MPackage owner, String name, String overload)
      {
         super(owner, name, overload, ModelType.PROCEDURE);
      }
   }

   public static class Function extends Method
   {
      public Function(MPackage owner, String name, String overload)
      {
         super(owner, name, overload, ModelType.FUNCTION);
      }

      /**
       * Widens the inherited protected accessor to public for functions.
       */
      @Override
      public DataType getReturnDataType()
      {
         return super.getReturnDataType();
      }
   }

   // ---------------------------------------------------------------------------------------------------------------------
   // RESOLVER
   // ---------------------------------------------------------------------------------------------------------------------

   private static final String ALL_ARGUMENTS = "SELECT OBJECT_NAME, NVL(OVERLOAD,'1') OVERLOAD, ARGUMENT_NAME, REPLACE(IN_OUT,'/',' ') IN_OUT, PLS_TYPE TYPE\n"
            + "  FROM SYS.ALL_ARGUMENTS\n WHERE OBJECT_ID=? ORDER BY 2, POSITION";
}
