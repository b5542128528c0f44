/*
 * Tests GroupingDriverQuery in IC mode, where entities are ic_<Entity> rows linked by
 * parentinstance_id and scoped by the context id 7 from TestTree.query. The driver tests roll
 * traffic up, down, at the same level and across to a sibling, with rehoming and busy-hour
 * wrapping. The others cover entity keys, time keys, the entity-data view, tree joins and how keys
 * fill an EntityDataManager. assertHas is also used by the other grouping tests.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnorex.common.exception.LocalizedException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmVirtualField;

import org.junit.Test;

/** The jobs of GroupingDriverQuery in IC mode. */
public class IcGroupingTest
{
  private final TestTree t = new TestTree(false);

  /**
   * Checks each fragment as a plain substring, so neither order nor position is tested; a failing
   * check prints the fragment and the whole SQL.
   */
  static void assertHas(String sql, String... parts)
  {
    for (String p : parts)
    {
      assertTrue("missing <"+p+"> in:\n"+sql, sql.contains(p));
    }
  }

  /**
   * No entity data is passed, so the driver depends only on the focal grouping and the target
   * entity.
   */
  private String driver(WmEntity focal, WmEntity e, boolean rehoming) throws Exception
  {
    return t.query(t.grouping(focal), rehoming).getEntityRollupDriver(e, null);
  }

  @Test
  public void driverRollsCellTrafficDownToBscWithVendorFilter() throws Exception
  {
    // The Cell filter appears as vendor_id IN (3,7), next to Cell's own entity id 3 and context 7.
    t.dict.setVendorFilter(t.cell, new int[] { 3, 7 });
    // Focal Cell, target BSC above it: cells in bt climb to BSC through parentinstance_id. The
    // driver uses DISTINCT and a CARDINALITY hint of 100000 on bt, and drops bt rows whose
    // instance_id is -1 or whose value is null.
    String sql = driver(t.cell, t.bsc, false);
    assertHas(sql, "SELECT /*+ ORDERED CARDINALITY(bt 100000) */ DISTINCT",
        "ic_BSC.instance_id instance_id", "rg_busyhour_tmp bt", "ic_Cell.instance_id = bt.instance_id",
        "ic_Cell.context_id = 7", "ic_Cell.entity_id = 3", "ic_Cell.vendor_id IN (3,7)",
        "ic_Cell.parentinstance_id = ic_BSC.instance_id", "ic_BSC.entity_id = 2",
        "bt.instance_id != -1", "bt.value IS NOT NULL");
    // With rehoming off there is no wmn_rehoming join, and Network is not needed to reach BSC.
    assertFalse(sql.contains("wmn_rehoming"));
    assertFalse(sql.contains("ic_Network"));
  }

  @Test
  public void driverShapesSameUpAndBreakOut() throws Exception
  {
    // Same entity: instance ids come straight from bt, with no context table.
    String same = driver(t.cell, t.cell, false);
    assertHas(same, "bt.instance_id instance_id");
    assertFalse(same.contains("wmn_instance_context"));

    // BSC focal, Cell target: a cell is chosen when its parent equals bt's instance; neither
    // DISTINCT nor ic_BSC appears.
    String up = driver(t.bsc, t.cell, false);
    assertHas(up, "ic_Cell.instance_id instance_id", "ic_Cell.parentinstance_id = bt.instance_id");
    assertFalse(up.contains("DISTINCT") || up.contains("ic_BSC"));

    // Cell to Site: both hang under BSC, so ic_Cell_dn and ic_Site_up are joined on a shared
    // parentinstance_id, with DISTINCT and no ic_BSC table.
    String across = driver(t.cell, t.site, false);
    assertHas(across, "DISTINCT", "ic_Site_up.instance_id instance_id", "ic_Site_up.entity_id = 4",
        "ic_Cell_dn.parentinstance_id = ic_Site_up.parentinstance_id",
        "ic_Cell_dn.instance_id = bt.instance_id");
    assertFalse(across.contains("ic_BSC"));
  }

  @Test
  public void cellUnderEcpBlocksLocalKeyZero() throws Exception
  {
    // An entity named Cell whose parent is named ECP gets the extra filter LocalKey != '0'; the
    // BSC-parented Cell does not.
    WmEntity ecp = t.entity(5, "ECP", t.network, "ecp");
    WmEntity lucentCell = t.entity(6, "Cell", ecp, "lcell");
    assertHas(driver(lucentCell, ecp, false), "ic_Cell.LocalKey != '0'");
    assertFalse(driver(t.cell, t.bsc, false).contains("LocalKey"));
  }

  @Test
  public void rehomingWrapsTheInnerDriver() throws Exception
  {
    // Rehoming wraps the inner driver as inner_cp and outer-joins wmn_rehoming; NVL takes
    // rh.newinstance_id where a rehoming row exists and inner_cp.instance_id otherwise.
    String sql = driver(t.cell, t.bsc, true);
    assertTrue(sql.startsWith("SELECT inner_cp.value value, inner_cp.tstamp tstamp, "
        +"NVL(rh.newinstance_id, inner_cp.instance_id) instance_id\nFROM (SELECT /*+ ORDERED"));
    assertHas(sql, ") inner_cp, wmn_rehoming rh", "WHERE rh.instance_id (+)= inner_cp.instance_id");
  }

  @Test
  public void busyHourKeepsTheTopRankedRowOfEachDay() throws Exception
  {
    // Subclass forcing busy hour, with rehoming on.
    GroupingDriverQuery bh = new GroupingDriverQuery(t.dict, t.grouping(t.cell), 7, t.names, true)
    {
      protected boolean isBusyHour()
      {
        return true;
      }
    };
    // Rows are ranked per instance and day by value, highest first, and only rank 1 is kept; the
    // rehomed driver sits inside as rh_cp.
    String sql = bh.getEntityRollupDriver(t.bsc, null);
    assertHas(sql, "RANK() OVER (PARTITION BY rh_cp.instance_id, TRUNC(rh_cp.tstamp) "
        +"ORDER BY rh_cp.value DESC) bh_rank", ") rh_cp", ") ranked_cp", "WHERE ranked_cp.bh_rank = 1",
        "wmn_rehoming rh", "ic_Cell.parentinstance_id = ic_BSC.instance_id");
  }

  @Test
  public void entityKeysOfDriverAndOfEntityDataView() throws Exception
  {
    // The alias radio_network_controller_group gives the key radio_network_controller_group_name,
    // which is 35 characters long.
    WmEntity far = t.entity(9, "RadioNetworkControllerGroup", t.network, "radio_network_controller_group");
    GroupingData gd = t.grouping(t.cell, t.key(t.bsc, "name"), t.key(far, "name"));
    GroupingDriverQuery q = t.query(gd, false);
    SelectStatement cp = new SelectStatement("r");
    // Without rollup the keys read cp and the long name is written whole.
    q.addEntityKeys("cp", cp);
    assertHas(cp.getStatement(), "GROUP BY cp.bsc_name, cp.radio_network_controller_group_name");

    // The ed view and the keys that read it share the name map: the long column fits 30 chars.
    EntityDataManager edm = t.edm(t.cell, t.bsc);
    // Filling entity data registers the long key under its shortened name in the shared map
    // t.names.
    q.addKeysToEntityData(edm, false);
    gd.setDoRollup(true);
    SelectStatement ed = new SelectStatement("r");
    // With rollup the keys read ed under the 30-character name from that map; the alias passed
    // here does not reach the text.
    q.addEntityKeys("anything", ed);
    String shortName = t.names.getName("radio_network_controller_group_name");
    assertEquals(30, shortName.length());
    assertNotNull(edm.findField(shortName));
    assertHas(ed.getStatement(), "GROUP BY ROLLUP(ed.bsc_name, ed."+shortName+")");
  }

  @Test
  public void timeKeysReadTheDriver() throws Exception
  {
    GroupingData gd = t.grouping(t.cell);
    // hour takes day as its third argument and week reads ts; only day is written from cp, after
    // cp.instance_id.
    gd.addTimeKey(new NamedExpression("day", "TRUNC(cp.tstamp)", ""));
    gd.addTimeKey(new NamedExpression("hour", "TRUNC(cp.tstamp, 'HH')", "day"));
    gd.addTimeKey(new NamedExpression("week", "TRUNC(ts.week)", ""));
    SelectStatement ss = new SelectStatement("r");
    t.query(gd, false).addTimeKeys(ss);
    assertEquals("SELECT cp.instance_id instance_id, TRUNC(cp.tstamp) day\n"
        +"GROUP BY cp.instance_id, TRUNC(cp.tstamp)", ss.getStatement());

    // Once an instance key is present, the instance id is written as min(cp.instance_id) under the
    // key's name and grouping is by time alone.
    gd.addKey(new InstanceNamedExpression("cell_inst", "name", "Cell", t.cell, null, null));
    ss = new SelectStatement("r");
    t.query(gd, false).addTimeKeys(ss);
    assertHas(ss.getStatement(), "min(cp.instance_id) cell_inst", "GROUP BY TRUNC(cp.tstamp)");

    ss = new SelectStatement("r");
    // With source ts, day is read as ts.day and nothing else is listed.
    t.query(gd, false).addTimeKeys("ts", ss);
    assertEquals("SELECT ts.day day\nGROUP BY ts.day", ss.getStatement());
  }

  @Test
  public void entityDataQueryJoinsTimeScopeAndFilters() throws Exception
  {
    GroupingData gd = t.grouping(t.cell, t.key(t.bsc, "name"), t.key(t.network, "name"));
    // The filter text is ANDed in before GROUP BY. The view reads contexts with context_use 'R',
    // climbs from Cell to BSC to Network, and is joined to TimeScope by instance_id.
    gd.setFilterString("ic_BSC.name LIKE :bsc");
    SelectStatement ss = new SelectStatement("r");
    t.query(gd, false).addEntityDataQuery(ss, t.cell);
    assertHas(ss.getStatement(), "FROM (SELECT ic_Cell.instance_id instance_id, ic_BSC.name bsc_name, "
        +"ic_Network.name net_name", "c.context_use = 'R'",
        "ic_Cell.parentinstance_id = ic_BSC.instance_id", "ic_BSC.parentinstance_id = ic_Network.instance_id",
        "AND ic_BSC.name LIKE :bsc\nGROUP BY", ") ed", "ed.instance_id = TimeScope.instance_id");
  }

  @Test
  public void treeJoinsDownUpAndAcross()
  {
    GroupingDriverQuery q = t.query(t.grouping(t.bsc), false);
    SelectStatement down = new SelectStatement("r");
    // Going down from Cell to Network, each level joins its parent by parentinstance_id and the
    // first entity joins TimeScope; the top alias is returned.
    assertEquals("ic_Network", q.addTreeTables(down, t.cell, t.network));
    assertHas(down.getStatement(), "wmn_context c", "wmn_entity ent_Network",
        "ent_BSC.entity_name = 'BSC'", "ic_BSC.parentinstance_id = ic_Network.instance_id",
        "ic_Cell.instance_id = TimeScope.instance_id");

    SelectStatement up = new SelectStatement("r");
    // With a single entity below the BSC focal, Cell's parent joins TimeScope directly and ic_BSC
    // is not added.
    assertEquals("ic_Cell", q.addTreeTables(up, t.cell));
    assertHas(up.getStatement(), "ic_Cell.parentinstance_id = TimeScope.instance_id");
    assertFalse(up.getStatement().contains("ic_BSC"));

    SelectStatement vee = new SelectStatement("r");
    // Cell and Site join through the shared parent of BSC; the _dn alias of the last entity is
    // returned.
    assertEquals("ic_Site_dn", q.addVeeTables(vee, t.cell, t.bsc, t.site));
    assertHas(vee.getStatement(), "ic_Cell_up.instance_id = TimeScope.instance_id",
        "ic_Site_dn.parentinstance_id = ic_Cell_up.parentinstance_id", "ent_Site.entity_name = 'Site'");
  }

  @Test
  public void entityTablesClimbToTheHighestEntity() throws Exception
  {
    GroupingData gd = t.grouping(t.cell, t.key(t.bsc, "name"), t.key(t.network, "name"));
    GroupingDriverQuery q = t.query(gd, false);
    EntityDataManager edm = t.edm(t.cell, t.bsc);
    q.addKeysToEntityData(edm, false);
    SelectStatement ss = new SelectStatement("r");
    // The view starts at BSC, the highest entity of the Cell, BSC sequence, and emits Cell ids. It
    // joins nc_cell by instance id and climbs beyond the sequence to Network for the net_name key.
    q.addEntityTables(ss, edm);
    assertHas(ss.getStatement(), "FROM (SELECT /*+ NO_MERGE */ ic_BSC.instance_id from_instance_id, "
        +"ic_Cell.instance_id emit_instance_id, ic_BSC.name bsc_name, ic_Network.name net_name",
        "nc_cell f0_nc_cell", "f0_nc_cell.instance_id = ic_Cell.instance_id",
        "ic_BSC.instance_id = ic_Cell.parentinstance_id", "ic_Network.entity_id = 1",
        "ic_Network.instance_id = ic_BSC.parentinstance_id", ") ed",
        "ed.from_instance_id = TimeScope.instance_id");
  }

  @Test
  public void entityBelowTheSequenceIsRefused() throws Exception
  {
    // The key is on Cell, but the entity data covers only BSC and Network, above it.
    GroupingDriverQuery q = t.query(t.grouping(t.cell, t.key(t.cell, "name")), false);
    EntityDataManager edm = t.edm(t.bsc, t.network);
    q.addKeysToEntityData(edm, false);
    try
    {
      // addEntityTables refuses this with the message key report.invalid.entityfilter.
      q.addEntityTables(new SelectStatement("r"), edm);
      fail();
    }
    catch (LocalizedException e)
    {
      assertEquals("report.invalid.entityfilter", e.getMessage());
    }
  }

  @Test
  public void keysFillEntityDataWithConcreteFields() throws Exception
  {
    // This key has no backing field yet; filling entity data looks it up, so getField is set
    // afterwards.
    GroupingNamedExpression lookedUp = new GroupingNamedExpression("bsc_name", "name", "BSC", t.bsc, null, null);
    // Virtual field on BSC, so the key built from it reads ic_BSC.region.
    t.bsc.addField(new WmVirtualField(t.bsc, "region"));
    GroupingData gd = t.grouping(t.cell, lookedUp, new InstanceNamedExpression("i", "name", "Cell", t.cell, null, null));
    gd.addField(new GroupingNamedExpression("x", "name", "", t.cell, null, null));
    gd.addField(t.key(t.bsc, "region"));
    EntityDataManager edm = t.edm(t.cell, t.bsc);
    t.query(gd, false).addKeysToEntityData(edm, false);
    assertNotNull(lookedUp.getField());
    // Only the two BSC keys become entity data, each with an expression on ic_BSC; the instance
    // key and the field x are not added, and Cell gets no entity data.
    assertEquals(2, edm.getFields().size());
    assertEquals("ic_BSC.name", edm.findField("bsc_name").getExpression());
    assertEquals("ic_BSC.region", edm.findField("bsc_region").getExpression());
    assertNotNull(edm.getEntityData(t.bsc));
    assertEquals(null, edm.getEntityData(t.cell));
  }
}
