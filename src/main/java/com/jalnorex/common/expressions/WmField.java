/*
 * Describes one field of an entity as SQL reads it: the table and column that hold it, an optional
 * SQL expression used in place of the column, and whether it holds time-series data.
 */
package com.jalnorex.common.expressions;

/**
 * A field of an entity: the table and column it is read from, or an SQL expression that replaces
 * the column reference.
 */
public class WmField
{
  private WmEntity _entity;
  private String _fieldName;
  private String _tableName;
  private String _tableColumn;
  private String _sqlExpression;
  /**
   * EntityDataManager.getTraficTables picks the traffic entity's fields by this flag.
   */
  private boolean _timeSeries;

  public WmField(WmEntity entity, String fieldName, String tableName, String tableColumn)
  {
    // The short form leaves the SQL expression null and marks the field as not time series.
    this(entity, fieldName, tableName, tableColumn, null, false);
  }

  public WmField(WmEntity entity, String fieldName, String tableName, String tableColumn,
      String sqlExpression, boolean timeSeries)
  {
    _entity = entity;
    _fieldName = fieldName;
    _tableName = tableName;
    _tableColumn = tableColumn;
    _sqlExpression = sqlExpression;
    _timeSeries = timeSeries;
  }

  public WmEntity entity()
  {
    return(_entity);
  }

  public String entityName()
  {
    // Reads through the owning entity, so a field built with a null entity throws
    // NullPointerException here.
    return(_entity.entityName());
  }

  public String fieldName()
  {
    return(_fieldName);
  }

  public String tableName()
  {
    return(_tableName);
  }

  public String tableColumn()
  {
    return(_tableColumn);
  }

  public String sqlExpression()
  {
    return(_sqlExpression);
  }

  public boolean isTimeSeries()
  {
    return(_timeSeries);
  }
}
