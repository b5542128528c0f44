package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;

/**
 * A key that reports the instance itself, through min() rather than grouped on.
 */
public class InstanceNamedExpression extends GroupingNamedExpression
{
  public InstanceNamedExpression(String name, String expression, String parentName,
      WmEntity entity, AggregationType aggr, WmField field)
  {
    super(name, expression, parentName, entity, aggr, field);
  }
}
