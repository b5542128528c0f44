/*
 * Builds the small entity tree the grouping tests share, in IC or hierarchy mode, and offers
 * helpers for keys, groupings, driver queries and entity-data managers. All helpers use the one
 * dictionary and the one SqlNameMap, so a name shortened while entity data is filled matches the
 * one keys read later. Entities are created parent first, since each takes its parent when it is
 * built.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpDictionary;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmVendorIdField;
import com.jalnorex.common.expressions.WmVirtualField;
import com.jalnorex.common.expressions.nc.WmNCField;
import com.jalnorex.prospect.common.util.SqlNameMap;

/**
 * Network > BSC > { Cell, Site }, each with a name identifier; Cell has a vendor id and two
 * traffic tables. In hierarchy mode Cell and Site link to BSC, and BSC to Network.
 */
class TestTree
{
  final WmExpDictionary dict;
  final SqlNameMap names = new SqlNameMap();
  final WmEntity network;
  final WmEntity bsc;
  final WmEntity cell;
  final WmEntity site;

  TestTree(boolean hierarchy)
  {
    // The mode decides whether name fields are real columns or virtual fields.
    dict = new WmExpDictionary(hierarchy);
    network = entity(1, "Network", null, "net");
    bsc = entity(2, "BSC", network, "bsc");
    cell = entity(3, "Cell", bsc, "cell");
    site = entity(4, "Site", bsc, "site");
    // Only Cell gets a vendor field and the two time-series fields, the latter marked by the
    // trailing true.
    cell.addField(new WmVendorIdField(cell));
    cell.addField(new WmField(cell, "traffic", "cell_traffic", "traffic", null, true));
    cell.addField(new WmField(cell, "drops", "cell_drops", "drops", null, true));
    // Links are added in both modes.
    link(cell, bsc);
    link(site, bsc);
    link(bsc, network);
  }

  WmEntity entity(int id, String name, WmEntity parent, String alias)
  {
    // The entity table and identifier column come from the alias: bsc gives nc_bsc and bsc_fdn.
    WmEntity e = new WmEntity(id, name, parent, "nc_"+alias, alias+"_fdn");
    e.addField(dict.getHierarchyMode() ? new WmField(e, "name", e.getEntTable(), "name")
        : new WmVirtualField(e, "name"));
    dict.addEntity(e, alias, "name");
    return e;
  }

  private void link(WmEntity from, WmEntity to)
  {
    // The link field is named up, lives in the source's own table and holds the target's fdn
    // column, so Cell gets bsc_fdn in nc_cell.
    from.addField(new WmNCField(from, "up", from.getEntTable(), to.getFdnAttr(), to));
  }

  /** A key named <alias>_<field>, with the field as expression and the entity as parent. */
  GroupingNamedExpression key(WmEntity e, String field)
  {
    // For example key(bsc, "name") gives the key bsc_name with parent name BSC.
    return new GroupingNamedExpression(dict.getEntityAlias(e)+"_"+field, field, e.entityName(),
        e, null, e.findField(field));
  }

  GroupingData grouping(WmEntity focal, NamedExpression... keys)
  {
    GroupingData gd = new GroupingData(focal);
    for (NamedExpression k : keys)
    {
      gd.addKey(k);
    }
    return gd;
  }

  GroupingDriverQuery query(GroupingData gd, boolean rehoming)
  {
    // Context id 7 is fixed here and appears as context_id = 7 in IC drivers.
    return new GroupingDriverQuery(dict, gd, 7, names, rehoming);
  }

  EntityDataManager edm(WmEntity... sequence)
  {
    return new EntityDataManager(new EntitySequence(sequence), names);
  }
}
