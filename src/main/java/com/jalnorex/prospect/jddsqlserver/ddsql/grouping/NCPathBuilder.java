/*
 * Turns an EntityConnection path into FROM tables and WHERE joins on a SelectStatement. A
 * caller-owned set of table names prevents any table from being added twice. Each path step links
 * its table to the step's target entity table in two ways: a column match on the target's fdn
 * attribute, and overlapping timestamp-to-endstamp ranges.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.nc.WmNCField;

import java.util.HashSet;

public final class NCPathBuilder
{
    // Adds the tables and join conditions along the connection path to the select
    public void buildNCPath(SelectStatement select, EntityConnection ec, HashSet entityTables)
    {
        // A null set is replaced by a local one, and in that case the table tracking does not
        // reach the caller.
        if (entityTables == null)
        {
           entityTables = new HashSet();
        }
        WmNCField[] path = ec.getPath();
        WmEntity target = null;
        for (int i = 0; i < path.length ; i++)
        {
            target = path[i].getTargetEntity();
            WmEntity source = path[i].entity(); 
            String tableName = path[i].getTable().tableName();
            
            if (!entityTables.contains(tableName))
            {
               select.addFromTable(tableName,
                               tableName);
               entityTables.add(tableName);
            }
            // From the second step on, a link table that is not the source entity's own table is
            // tied back to that table by fdn attribute and by overlapping validity periods. The
            // first step's source is never joined here.
            if (!(source.getEntTable().equals(tableName)) && (i != 0))
            {
              if (!entityTables.contains(source.getEntTable()))
              {
                    select.addFromTable(source.getEntTable(),
                                        source.getEntTable());
                    entityTables.add(source.getEntTable());
              }
              select.andWhere(source.getEntTable()+"."
                      +source.getFdnAttr()+ " = "
                      + tableName+"."
                      +source.getFdnAttr());
              select.andWhere(tableName+".endstamp >= "
                      + source.getEntTable()+".timestamp");
              select.andWhere(tableName+".timestamp <= "
                      + source.getEntTable()+".endstamp");
            }
            select.andWhere(tableName+"."
                +path[i].getColumnName()+ " = "
                + target.getEntTable()+"."
                +target.getFdnAttr());
            select.andWhere(tableName+".endstamp >= "
                    + target.getEntTable()+".timestamp");
            select.andWhere(tableName+".timestamp <= "
                    + target.getEntTable()+".endstamp");
        }
        // Only the last step's target table is added here, and it is also checked against FROM. An
        // empty path leaves target null and adds nothing.
        if ((target != null)&& (!(entityTables.contains(target.getEntTable()))))
        {
          //Add the target entity table if it is not added yet
          entityTables.add(target.getEntTable());
          Object obj = select._from.getByName(target.getEntTable());
          if(null == obj)
          {
              select.addFromTable(target.getEntTable(),
                      target.getEntTable());
          }
        }
    }
}
