package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;

/**
 * A key read from the traffic tables themselves rather than from an entity table.
 */
public class SecondaryGroupingNamedExpression extends GroupingNamedExpression
{
  private boolean _multipleTableQuery = false;

  public SecondaryGroupingNamedExpression(String name, String expression, String parentName,
      WmEntity entity, AggregationType aggr, WmField field)
  {
    super(name, expression, parentName, entity, aggr, field);
  }

  public void setMutipleTableQuery(boolean multipleTableQuery)
  {
    _multipleTableQuery = multipleTableQuery;
  }
}
