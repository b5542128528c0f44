/*
 * An EntityTable for one entity's data table, joined under an alias. getAlias and getTableAlias
 * both return that same alias.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.WmEntity;

public class EntityDataTable implements EntityTable
{
  private WmEntity _entity;
  private String _tableName;
  private String _alias;

  public EntityDataTable(WmEntity e, String tableName, String alias)
  {
    _entity = e;
    _tableName = tableName;
    _alias = alias;
  }

  public WmEntity getEntity()
  {
    return(_entity);
  }

  public String getTableName()
  {
    return(_tableName);
  }

  public String getAlias()
  {
    return(_alias);
  }

  /**
   * Meets the EntityTable interface with the same value as getAlias.
   */
  public String getTableAlias()
  {
    return(_alias);
  }
}
