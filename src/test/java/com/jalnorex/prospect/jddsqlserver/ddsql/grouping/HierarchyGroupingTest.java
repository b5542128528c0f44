/*
 * Tests GroupingDriverQuery in hierarchy mode, where entities are nc_ tables joined through link
 * columns and rows are bounded by timestamps. The fixture groups on Cell with keys for Cell name,
 * BSC name and a Cell vendor key. Most tests first fill an EntityDataManager over Cell and BSC
 * from those keys. They then ask the query for a rollup driver, entity keys or entity tables and
 * check fragments of the SQL. JUnit builds the fields anew for each test, so a key added to gd in
 * one test does not reach another.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import static com.jalnorex.prospect.jddsqlserver.ddsql.grouping.IcGroupingTest.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmVendorIdField;
import com.jalnorex.common.expressions.nc.WmNCField;

import org.junit.Test;

/** The jobs of GroupingDriverQuery in hierarchy mode. */
public class HierarchyGroupingTest
{
  private final TestTree t = new TestTree(true);
  /**
   * Vendor key on Cell: its expression is ed.vendor_id and it is backed by Cell's vendor-id field.
   */
  private final VendorNamedExpression vendor = new VendorNamedExpression("cell_vendor", "ed.vendor_id",
      "Cell", t.cell, null, new WmVendorIdField(t.cell));
  /**
   * A secondary grouping key on Cell with no backing field; tests that add it bring secondary-key
   * handling into the driver.
   */
  private final SecondaryGroupingNamedExpression carrier = new SecondaryGroupingNamedExpression(
      "carrier", "carrier", "Cell", t.cell, null, null);
  /**
   * Fixture grouping: focal Cell, keys for Cell name, BSC name and the vendor key.
   */
  private final GroupingData gd = t.grouping(t.cell, t.key(t.cell, "name"), t.key(t.bsc, "name"), vendor);

  /**
   * Runs addKeysToEntityData on the given query, so the returned manager holds the key fields that
   * drivers and entity-table builders read.
   */
  private EntityDataManager filled(GroupingDriverQuery q) throws Exception
  {
    EntityDataManager edm = t.edm(t.cell, t.bsc);
    q.addKeysToEntityData(edm, false);
    return edm;
  }

  /**
   * The driving grouping has no keys, but it is fed entity data filled from the fixture keys, so
   * BSC name and vendor columns still appear in the driver.
   */
  private String driver(WmEntity focal, WmEntity e, boolean rehoming) throws Exception
  {
    GroupingDriverQuery q = t.query(t.grouping(focal), rehoming);
    return q.getEntityRollupDriver(e, filled(t.query(gd, false)));
  }

  @Test
  public void driverRollsCellTrafficUpTheLinksToBsc() throws Exception
  {
    // Only BSC is filtered, and the driver writes it as nc_bsc.vendor_id IN (5).
    t.dict.setVendorFilter(t.bsc, new int[] { 5 });
    // Cell traffic matches nc_cell by localkey; BSC is reached through a nc_cell1 subquery on the
    // cell link and bounded by bt.tstamp.
    String sql = driver(t.cell, t.bsc, false);
    assertHas(sql, "DISTINCT bt.value value, bt.tstamp tstamp, nc_cell.cell_fdn cell_name, "
        +"nc_cell.nc_id instance_id, nc_cell.nc_id traffic_instance_id",
        "nc_cell.vendor_id vendor_id", "nc_bsc.name bsc_name",
        "FROM rg_nc_busyhour_tmp bt, nc_cell nc_cell, nc_bsc nc_bsc",
        "nc_cell.cell_fdn = bt.localkey", "nc_bsc.vendor_id IN (5)",
        "nc_bsc.bsc_fdn IN (\n           SELECT nc_cell1.bsc_fdn\n           FROM nc_cell nc_cell1\n"
        +"           WHERE nc_cell1.cell_fdn = nc_cell.cell_fdn",
        "bt.tstamp BETWEEN nc_bsc.timestamp AND nc_bsc.endstamp");
    // Network is above BSC and holds no key, so it is never joined.
    assertFalse(sql.contains("nc_network"));

    // A link kept in a side table brings in its source's own table, which is held to bt.tstamp too.
    WmEntity region = t.entity(5, "Region", null, "region");
    t.network.addField(new WmNCField(t.network, "region", "nc_net_region", "region_fdn", region));
    assertHas(driver(t.cell, region, true), "nc_net_region.net_fdn (+)= nc_net.net_fdn",
        "bt.tstamp BETWEEN nc_net.timestamp AND nc_net.endstamp");
  }

  @Test
  public void driverShapesSameBelowAndBridge() throws Exception
  {
    // Same entity as focal: the traffic instance is the cell itself, the BSC name still comes from
    // entity data, and no DISTINCT is written.
    String same = driver(t.cell, t.cell, false);
    assertHas(same, "nc_cell.nc_id traffic_instance_id", "nc_bsc.name bsc_name");
    assertFalse(same.contains("DISTINCT"));

    // Target below the focal BSC: rows are keyed by the BSC fdn, while the traffic instance is the
    // cell, tied back through the nc_cell1 subquery.
    String below = driver(t.bsc, t.cell, false);
    assertHas(below, "nc_bsc.bsc_fdn bsc_name", "nc_bsc.nc_id instance_id",
        "nc_cell.nc_id traffic_instance_id", "nc_bsc.bsc_fdn = bt.localkey", "SELECT nc_cell1.bsc_fdn");

    // Site and Cell share BSC, so the bridge joins each of them to nc_bsc through its own link;
    // the text has no SYSDATE.
    String bridge = driver(t.cell, t.site, true);
    assertHas(bridge, "nc_site.nc_id traffic_instance_id", "nc_site nc_site",
        "nc_cell.bsc_fdn = nc_bsc.bsc_fdn", "nc_site.bsc_fdn = nc_bsc.bsc_fdn");
    assertFalse(bridge.contains("SYSDATE"));
  }

  @Test
  public void secondaryKeysWrapTheDriverOverEachTrafficTable() throws Exception
  {
    // With carrier and a secondary filter but a single traffic table, the driver is not wrapped
    // and still starts with the ORDERED hint.
    gd.addKey(carrier);
    GroupingDriverQuery q = t.query(gd, false);
    EntityDataManager edm = filled(q);
    edm.addSecondaryKeyFilterExpression("carrier_type = :type");
    assertTrue(q.getEntityRollupDriver(t.cell, edm).startsWith("SELECT /*+ ORDERED"));

    // With several traffic tables, the driver is wrapped and joined to a union of distinct
    // carriers from each of Cell's time-series tables, and the filter is appended in parentheses.
    q.setMultipleTrafficTables(true);
    String sql = q.getEntityRollupDriver(t.cell, edm);
    assertTrue(sql.startsWith(" \n  select /*  SecondaryKey wrapper */ * FROM (\nSELECT /*+ ORDERED"));
    assertHas(sql, " ) cp, ", "select distinct(carrier) from cell_traffic", "union",
        "select distinct(carrier) from cell_drops", " AND ( carrier_type = :type)", ")carrier");
  }

  @Test
  public void entityKeysAreAliasedAndErStatementsUseColumnNames() throws Exception
  {
    // The alias nm replaces name inside key columns, so the keys appear as cell_nm and bsc_nm.
    t.dict.setFieldnameAlias("name", "nm");
    gd.addKey(new InstanceNamedExpression("cell_inst", "vendor_id", "Cell", t.cell, null,
        t.cell.findField("vendor_id")));
    gd.addKey(carrier);
    GroupingDriverQuery q = t.query(gd, false);

    SelectStatement cp = new SelectStatement("r");
    // Without rollup, the cp select lists bsc_nm, the vendor key read through cp, and carrier;
    // cell_nm and the instance key are not listed.
    q.addNCEntityKeys("cp", cp);
    assertEquals("SELECT bsc_nm bsc_nm, cp.cell_vendor cell_vendor, carrier carrier\n"
        +"GROUP BY bsc_nm, cp.cell_vendor, carrier", cp.getStatement());

    // With rollup, the vendor key reads ed.vendor_id directly, the instance key becomes
    // min(cell_vendor_id), all grouped keys go into ROLLUP, and the ER comment sits after SELECT.
    gd.setDoRollup(true);
    SelectStatement er = new SelectStatement("r");
    er.setComment("ER");
    q.addNCEntityKeys("ed", er);
    assertEquals("SELECT /* ER */ cell_nm cell_nm, bsc_nm bsc_nm, ed.vendor_id cell_vendor, "
        +"min(cell_vendor_id) cell_vendor_id, carrier carrier\n"
        +"GROUP BY ROLLUP(cell_nm, bsc_nm, ed.vendor_id, carrier)", er.getStatement());
  }

  @Test
  public void allKeysAndTimeKeysReadOneSource() throws Exception
  {
    t.dict.setFieldnameAlias("name", "nm");
    gd.addKey(carrier);
    gd.addTimeKey(new NamedExpression("day", "TRUNC(cp.tstamp)", ""));
    GroupingDriverQuery q = t.query(gd, false);
    SelectStatement ss = new SelectStatement("r");
    // Every key, the time key included, is read from the single source alias ed and grouped in the
    // same order it is selected.
    q.addAllEntityKeys("ed", ss);
    assertEquals("SELECT ed.cell_nm cell_nm, ed.bsc_nm bsc_nm, ed.cell_vendor_id cell_vendor_id, "
        +"ed.carrier carrier, ed.day day\nGROUP BY ed.cell_nm, ed.bsc_nm, ed.cell_vendor_id, ed.carrier, ed.day",
        ss.getStatement());

    SelectStatement time = new SelectStatement("r");
    // Without a source alias, time keys read cp and begin with the cell name key and the instance
    // id.
    q.addTimeKeys(time);
    assertTrue(time.getStatement().startsWith("SELECT cp.cell_nm cell_nm, cp.instance_id instance_id"));
  }

  @Test
  public void entityTablesSelectTheEdmFieldsUnderTheirKeyNames() throws Exception
  {
    t.dict.setFieldnameAlias("name", "nm");
    EntityDataManager edm = filled(t.query(gd, false));
    SelectStatement ss = new SelectStatement("r");
    // The fresh ed statement becomes the inner view. ss receives it as ") ed", joined to TimeScope
    // by from_instance_id, with nc_cell limited to rows stamped before the @enddate placeholder.
    t.query(gd, false).addNCEntityTables(new SelectStatement("ed"), ss, edm);
    assertHas(ss.getStatement(), "FROM (SELECT nc_cell.nc_id from_instance_id, nc_cell.vendor_id vendor_id, "
        +"nc_cell.name cell_nm, nc_bsc.name bsc_nm", "FROM nc_cell nc_cell, nc_bsc nc_bsc",
        "nc_cell.timestamp < to_date('@enddate'", "nc_cell.bsc_fdn = nc_bsc.bsc_fdn",
        ") ed\nWHERE ed.from_instance_id = TimeScope.instance_id");

    // In hierarchy mode addEntityTables adds no view.
    SelectStatement none = new SelectStatement("r");
    t.query(gd, false).addEntityTables(none, edm);
    // The statement text stays just "SELECT ", so nothing was appended.
    assertEquals("SELECT ", none.getStatement());
  }

  @Test
  public void keysFillEntityDataWithTheExpressionsThemselves() throws Exception
  {
    gd.addKey(carrier);
    EntityDataManager edm = filled(t.query(gd, false));
    // Four keys (Cell name, BSC name, vendor, carrier) fill the manager; vendor and carrier are
    // the very key objects, not copies.
    assertEquals(4, edm.getFields().size());
    assertSame(vendor, edm.findField("cell_vendor"));
    assertSame(carrier, edm.findField("carrier"));
    assertTrue(edm.findField("bsc_name") instanceof GroupingNamedExpression);
  }
}
