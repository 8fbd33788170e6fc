package com.raldaro.toadext.plsqlviewer.templates;

import com.raldaro.toadext.core.parser.PlSqlKeywords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateVariableResolver;

/**
 * A class containing variable resolvers for code templates.
 */
abstract class PlSqlTemplateVariables {
  /**
   * A variable resolver that allows the user to choose from a list of datatypes.
   */
  static public class DatatypesResolver extends IterableResolver {
    public DatatypesResolver() {
      // Sorted with String.compareTo, so the order is case-sensitive and every uppercase letter
      // sorts before any lowercase one.
      super(PlSqlKeywords.DATATYPES, stringComparator);
    }
  }
  
  /**
   * A variable resolver that allows the user to choose whether the trigger fires
   * before, after, or instead of the event.
   */
  static public class TriggerEventTimesResolver extends IterableResolver {
    public TriggerEventTimesResolver() {
      // Values keep the order given here, because the varargs constructor passes no comparator.
      super("before", "after", "instead of");
    }
  }
  
  /**
   * A variable resolver that allows the user to choose the triggering event.
   */
  static public class TriggerEventsResolver extends IterableResolver {
    public TriggerEventsResolver() {
      super("insert", "update", "delete");
    }
  }

  /**
   * A <code>TemplateVariableResolver</code> that represents its values using an
   * <code>Iterable</code>.
   */
  static private class IterableResolver extends TemplateVariableResolver {
    private final Iterable<String> iterable;
    private final Comparator<String> comparator;

    IterableResolver(Iterable<String> iterable, Comparator<String> comparator) {
      this.iterable = iterable;
      this.comparator = comparator;
    }
    
    IterableResolver(String ... values) {
      this(Arrays.asList(values), null);
    }

    @Override
    protected String[] resolveAll(TemplateContext context) {
      // The iterable is copied on every call, so sorting never alters the source, and its current
      // contents are read each time.
      final List<String> values = new ArrayList<String>();
      for (String value : iterable) {
        values.add(value);
      }
      // With a null comparator the values stay in iteration order.
      if (comparator != null) {
        Collections.sort(values, comparator);
      }
      return values.toArray(new String[values.size()]);
    }
  }
  
  private static final Comparator<String> stringComparator = new Comparator<String>() {
    public int compare(String v1, String v2) {
      return v1.compareTo(v2);
    }
  };

}
