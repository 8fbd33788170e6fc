/*
 * Holds the editable attributes of a database sequence, and each setter fires an
 * unspecified-property change event so listeners see every edit. Subclasses supply the default
 * bounds used while no explicit minimum or maximum is set. It also builds a rename script, but
 * only for sequences in the connection's default schema.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.OraUtil;

import java.math.BigInteger;

public abstract class MSequence extends AbstractGrantableDBO implements IMSequence, IRenameable
{
  /**
   * Starting values: no cycling, ordered, step 1, cache 0; the bounds and current value start as
   * null.
   */
  private boolean cycle = false;
  private boolean order = true;
  private int incrementBy = 1;
  private int cacheSize = 0;
  private BigInteger minValue;
  private BigInteger maxValue;
  private BigInteger lastValue;

  public MSequence(IMSchema schema, String name)
  {
    super(schema, name, ModelType.SEQUENCE);
  }

  public int getCacheSize()
  {
    return cacheSize;
  }

  public void setCacheSize(int cacheSize)
  {
    this.cacheSize = cacheSize;
    fireChangedEvent(IModel.PROP_UNSPECIFIED);
  }

  public boolean isCycle()
  {
    return cycle;
  }

  public void setCycle(boolean cycle)
  {
    this.cycle = cycle;
    fireChangedEvent(IModel.PROP_UNSPECIFIED);
  }

  public int getIncrementBy()
  {
    return incrementBy;
  }

  public void setIncrementBy(int incrementBy)
  {
    this.incrementBy = incrementBy;
    fireChangedEvent(IModel.PROP_UNSPECIFIED);
  }

  /**
   * A null field means the subclass default applies, so passing null to setMaxValue restores the
   * default rather than storing "no limit".
   */
  public BigInteger getMaxValue()
  {
    if (maxValue == null)
      return getDefaultMaxValue();
    else
      return maxValue;
  }

  protected abstract BigInteger getDefaultMaxValue();

  public void setMaxValue(BigInteger maxValue)
  {
    this.maxValue = maxValue;
    fireChangedEvent(IModel.PROP_UNSPECIFIED);
  }

  /**
   * Same fallback as getMaxValue: a null minimum reports getDefaultMinValue.
   */
  public BigInteger getMinValue()
  {
    if (minValue == null)
      return getDefaultMinValue();
    else
      return minValue;
  }
  
  protected abstract BigInteger getDefaultMinValue();

  public void setMinValue(BigInteger minValue)
  {
    this.minValue = minValue;

    fireChangedEvent(IModel.PROP_UNSPECIFIED);
  }

  public boolean isOrder()
  {
    return order;
  }

  public void setOrder(boolean order)
  {
    this.order = order;

    fireChangedEvent(IModel.PROP_UNSPECIFIED);
  }

  public BigInteger getCurrentValue()
  {
    return lastValue;
  }

  public void setCurrentValue(BigInteger lastValue)
  {
    this.lastValue = lastValue;

    fireChangedEvent(IModel.PROP_UNSPECIFIED);
  }

  /**
   * SELECT is the only privilege listed for sequences.
   */
  @Override
  public GrantType[] getUsedPrivilegeTypes()
  {
    return new GrantType[]
    { GrantType.SELECT };
  }

  /**
   * Returns null outside the default schema; callers must handle that case. The new name passes
   * through OraUtil.makeDisplayName, while the current name comes from getDisplayName.
   */
  public SqlScript getRenameScript(String newName)
  {
    if (!getSchema().isDefaultSchema())
      return null;
    SqlScript script = new SqlScript();
    script.append("RENAME " + getDisplayName() + " TO " + OraUtil.makeDisplayName(newName));
    return script;
  }
}
