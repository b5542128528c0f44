package com.jalnorex.prospect.jddsqlserver.ddsql.grouping.example;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpDictionary;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmVendorIdField;
import com.jalnorex.common.expressions.WmVirtualField;
import com.jalnorex.common.expressions.nc.WmNCField;
import com.jalnorex.prospect.common.util.SqlNameMap;
import com.jalnorex.prospect.jddsqlserver.ddsql.grouping.EntityDataManager;
import com.jalnorex.prospect.jddsqlserver.ddsql.grouping.EntitySequence;
import com.jalnorex.prospect.jddsqlserver.ddsql.grouping.GroupingData;
import com.jalnorex.prospect.jddsqlserver.ddsql.grouping.GroupingDriverQuery;
import com.jalnorex.prospect.jddsqlserver.ddsql.grouping.GroupingNamedExpression;
import com.jalnorex.prospect.jddsqlserver.ddsql.grouping.NamedExpression;
import com.jalnorex.prospect.jddsqlserver.ddsql.grouping.SelectStatement;

/**
 * Prints the SQL that the grouping builder writes for traffic counted per Cell and reported per
 * BSC, keyed on the names of the BSC and of its Network, per day.
 */
public class GroupingExample
{
  private static final int CONTEXT_ID = 1;

  public static void main(String[] args) throws Exception
  {
    // IC mode joins entities through wmn_instance_context rows, where their names are held;
    // hierarchy mode joins the entity tables through their NC link columns.
    for(int mode = 0; mode < 2; mode++)
    {
      boolean hierarchy = (mode == 1);
      WmExpDictionary d = new WmExpDictionary(hierarchy);
      WmEntity[] tree = buildTree(d);
      // The query and its entity data share one name map, so that the keys read the entity data
      // columns back under the names they were given.
      SqlNameMap names = new SqlNameMap();
      GroupingDriverQuery q = new GroupingDriverQuery(d, buildGrouping(d, tree[2]), CONTEXT_ID,
          names, false);
      EntityDataManager edm = new EntityDataManager(
          new EntitySequence(new WmEntity[] { tree[2], tree[1] }), names);
      q.addKeysToEntityData(edm, false);
      String driver = q.getEntityRollupDriver(tree[1], edm);

      System.out.println("-- "+(hierarchy ? "Hierarchy" : "IC")+" driver, Cell traffic rolled to BSC:");
      System.out.println(driver+"\n");
      if(!hierarchy)
      {
        printReport(q, edm, driver);
      }
    }
  }

  /** A report over the IC driver; the caller supplies TimeScope, the instances in scope. */
  private static void printReport(GroupingDriverQuery q, EntityDataManager edm, String driver)
      throws Exception
  {
    SelectStatement report = new SelectStatement("report");
    report.addFrom("cp", driver, true);
    report.addFromTable("TimeScope", "rg_timescope_tmp");
    report.andWhere("TimeScope.instance_id = cp.instance_id");
    q.addEntityTables(report, edm);
    q.addEntityKeys("ed", report);
    q.addTimeKeys(report);
    report.addSelection("value", "SUM(cp.value)");

    System.out.println("-- Report per BSC and Network name and day:");
    System.out.println(report.getStatement()+"\n");
  }

  /** Network > BSC > Cell, each with a name identifier; returns { Network, BSC, Cell }. */
  private static WmEntity[] buildTree(WmExpDictionary d)
  {
    WmEntity network = new WmEntity(1, "Network", null, "nc_network", "network_fdn");
    WmEntity bsc = new WmEntity(2, "BSC", network, "nc_bsc", "bsc_fdn");
    WmEntity cell = new WmEntity(3, "Cell", bsc, "nc_cell", "cell_fdn");
    WmEntity[] tree = { network, bsc, cell };
    String[] aliases = { "network", "bsc", "cell" };
    for(int i = 0; i < tree.length; i++)
    {
      WmEntity e = tree[i];
      e.addField(d.getHierarchyMode()
          ? new WmField(e, "name", e.getEntTable(), "name")
          : new WmVirtualField(e, "name"));
      d.addEntity(e, aliases[i], "name");
    }
    cell.addField(new WmVendorIdField(cell));
    cell.addField(new WmField(cell, "traffic", "cell_traffic", "traffic", null, true));
    cell.addField(new WmNCField(cell, "bsc", "nc_cell", "bsc_fdn", bsc));
    bsc.addField(new WmNCField(bsc, "network", "nc_bsc", "network_fdn", network));
    return(tree);
  }

  /** Keys on the BSC and Network names, and a time key on the day. */
  private static GroupingData buildGrouping(WmExpDictionary d, WmEntity cell)
  {
    GroupingData gd = new GroupingData(cell);
    gd.addKey(key(d, d.findEntity("BSC")));
    gd.addKey(key(d, d.findEntity("Network")));
    gd.addTimeKey(new NamedExpression("day", "TRUNC(cp.tstamp)", ""));
    return(gd);
  }

  private static GroupingNamedExpression key(WmExpDictionary d, WmEntity e)
  {
    return(new GroupingNamedExpression(d.getEntityAlias(e)+"_name", "name", e.entityName(),
        e, null, e.findField("name")));
  }
}
