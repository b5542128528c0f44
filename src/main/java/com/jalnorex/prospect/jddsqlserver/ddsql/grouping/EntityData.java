package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import java.util.Collection;

/**
 * One entity's data in an EntityDataManager: its fields and the tables they are read from.
 */
public class EntityData extends EntityDataQuery
{
  public Collection getEntityTables()
  {
    return(getEntityDataTables().values());
  }
}
