/*
 * Tests EntityDataQuery on its own, plus the writer form and copy behaviour of NamedExpression.
 * Each query test builds a TestTree, sets a focal entity and adds fields. It then checks the focal
 * alias that buildQuery returns and fragments of the text it writes into a SelectStatement. The IC
 * test and the hierarchy test add similar fields but get different joins: ic_ tables joined by
 * parentinstance_id in one, nc_ tables joined through link columns in the other.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import static com.jalnorex.prospect.jddsqlserver.ddsql.grouping.IcGroupingTest.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.jalnorex.common.expressions.WmField;

import org.junit.Test;

/** EntityDataQuery on its own, and the writer form of a key. */
public class EntityDataQueryTest
{
  @Test
  public void icQueryWalksFromFocalToHighestEntity() throws Exception
  {
    // IC mode, so entity fields are read from ic_<Entity> instance tables joined through
    // parentinstance_id.
    TestTree t = new TestTree(false);
    // The region field lives in the side table bsc_info, which the query joins back to ic_BSC by
    // instance_id.
    WmField region = new WmField(t.bsc, "region", "bsc_info", "region_name");
    EntityDataQuery q = new EntityDataQuery();
    q.setFocalEntity(t.cell);
    q.addField(t.bsc.findField("name"), null);
    q.addField(region, null);
    SelectStatement ss = new SelectStatement("ed");
    // The returned value is the alias of the focal table; the fields stop at BSC, one level above
    // Cell, so the join climbs just that far.
    assertEquals("ic_Cell", q.buildQuery(ss, t.dict));
    assertHas(ss.getStatement(), "SELECT ic_Cell.instance_id instance_id, ic_BSC.name BSC_name, "
        +"bsc_info.region_name region", "ic_Cell.parentinstance_id = ic_BSC.instance_id",
        "ic_BSC.entity_id = 2", "bsc_info bsc_info", "ic_BSC.instance_id = bsc_info.instance_id");
    // Network holds none of the requested fields, so the walk ends at BSC.
    assertFalse(ss.getStatement().contains("ic_Network"));
    // A query with no focal entity and no fields writes nothing and returns an empty alias.
    assertEquals("", new EntityDataQuery().buildQuery(ss, t.dict));
  }

  @Test
  public void hierarchyQueryFollowsTheLinkPaths() throws Exception
  {
    // Hierarchy mode: joins follow link columns such as bsc_fdn instead of parentinstance_id, and
    // instance ids come from nc_id.
    TestTree t = new TestTree(true);
    EntityDataQuery q = new EntityDataQuery();
    q.setFocalEntity(t.cell);
    q.addField(t.network.findField("name"), "net_name");
    // This WmField carries its own select text, and the SELECT writes that UPPER(...) text under
    // the name region.
    q.addField(new WmField(t.bsc, "region", "bsc_info", "region_name", "UPPER(bsc_info.region_name)", false), null);
    SelectStatement ss = new SelectStatement("ed");
    // The dts source supplies the time bound: a bsc_info row is kept only where dts.tstamp lies
    // between its timestamp and endstamp.
    ss.addFromTable("dts", "rg_dts_tmp");
    assertEquals("nc_cell", q.buildQuery(ss, t.dict));
    assertHas(ss.getStatement(), "SELECT nc_cell.nc_id instance_id, nc_cell.cell_fdn cell_name, nc_net.name net_name, "
        +"UPPER(bsc_info.region_name) region", "GROUP BY nc_cell.nc_id, nc_cell.cell_fdn, nc_net.name",
        "nc_cell.bsc_fdn = nc_bsc.bsc_fdn",
        "nc_bsc.net_fdn = nc_net.net_fdn", "nc_bsc.endstamp >= nc_net.timestamp",
        "nc_bsc.bsc_fdn = bsc_info.bsc_fdn", "dts.tstamp BETWEEN bsc_info.timestamp AND bsc_info.endstamp");
  }

  @Test
  public void timeSeriesFieldsAreRefusedAsKeys() throws Exception
  {
    TestTree t = new TestTree(false);
    EntityDataQuery q = new EntityDataQuery();
    // name is accepted; traffic was built in TestTree with the trailing true flag, and
    // addFieldTable rejects it with a message naming the field.
    q.addFieldTable(t.cell.findField("name"));
    try
    {
      q.addFieldTable(t.cell.findField("traffic"));
      fail();
    }
    catch (Exception e)
    {
      assertEquals("Cannot use time-series fields for keys: traffic", e.getMessage());
    }
  }

  @Test
  public void writerFormAndCloneOfAKey()
  {
    // asString writes the name, the expression and the third string (here an entity name) as
    // quoted arguments of the given function name.
    NamedExpression n = new NamedExpression("bsc_name", "ic_BSC.name", "BSC");
    assertEquals("fn(\"bsc_name\", \"ic_BSC.name\", \"BSC\")", n.asString("fn"));
    // clone yields a separate object: renaming the copy leaves the original's name as it was,
    // while the copy keeps the expression.
    NamedExpression copy = (NamedExpression)n.clone();
    copy.setName("other");
    assertNotSame(n, copy);
    assertEquals("bsc_name", n.getName());
    assertEquals("ic_BSC.name", copy.getExpression());
  }
}
