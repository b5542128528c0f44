package com.jalnorex.common.expressions.nc;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmTable;

/**
 * A link column of an entity's table that holds the FDN of the target entity.
 */
public class WmNCField extends WmField
{
  private WmEntity _targetEntity;
  private WmTable _table;

  public WmNCField(WmEntity entity, String fieldName, String tableName, String columnName,
      WmEntity targetEntity)
  {
    super(entity, fieldName, tableName, columnName);
    _targetEntity = targetEntity;
    _table = new WmTable(tableName);
  }

  public WmEntity getTargetEntity()
  {
    return(_targetEntity);
  }

  public WmTable getTable()
  {
    return(_table);
  }

  public String getColumnName()
  {
    return(tableColumn());
  }
}
