/*
 * A GroupingNamedExpression subclass that marks a key on an entity's vendor id; it adds no state
 * or behaviour of its own.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;

/**
 * A key on the vendor id of an entity.
 */
public class VendorNamedExpression extends GroupingNamedExpression
{
  public VendorNamedExpression(String name, String expression, String parentName,
      WmEntity entity, AggregationType aggr, WmField field)
  {
    super(name, expression, parentName, entity, aggr, field);
  }
}
