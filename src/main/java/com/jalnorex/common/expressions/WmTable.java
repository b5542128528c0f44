/*
 * Holds only a table name; WmNCField builds one from its own table.
 */
package com.jalnorex.common.expressions;

public class WmTable
{
  private String _tableName;

  public WmTable(String tableName)
  {
    _tableName = tableName;
  }

  public String tableName()
  {
    return(_tableName);
  }
}
