package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;

/**
 * A grouping key or field of a report, read from a field of an entity.
 */
public class GroupingNamedExpression extends NamedExpression
{
  public GroupingNamedExpression(String name, String expression, String parentName,
      WmEntity entity, AggregationType aggr, WmField field)
  {
    super(name, expression, parentName, aggr);
    this.entity = entity;
    this.field = field;
  }
}
