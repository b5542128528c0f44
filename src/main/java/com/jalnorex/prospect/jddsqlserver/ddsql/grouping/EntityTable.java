package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

/**
 * A table that holds an entity's data, joined under its alias.
 */
public interface EntityTable
{
  String getTableName();

  String getTableAlias();
}
