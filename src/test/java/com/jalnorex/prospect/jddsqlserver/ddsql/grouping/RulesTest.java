/*
 * Tests the rules the grouping queries build on: link paths and bridges between entities in the
 * dictionary, SqlNameMap's shortening to 30 characters, the order in which SelectStatement writes
 * its parts, and how EntitySequence picks its highest entity. Each test builds its own tree or
 * objects.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.nc.WmNCField;
import com.jalnorex.prospect.common.util.SqlNameMap;

import org.junit.Test;

/** The rules under the jobs: link paths, name shortening, statement text, sequences. */
public class RulesTest
{
  @Test
  public void linkPathsClimbInOrderAndBridgeThroughTheFirstCommonEntity() throws Exception
  {
    TestTree t = new TestTree(true);
    // Network is above Cell by a two-step path, Cell to BSC then BSC to Network; a lower entity,
    // the same entity or a sibling yields null.
    WmNCField[] path = t.dict.isEntityAbove(t.network, t.cell).getPath();
    assertEquals(2, path.length);
    assertSame(t.cell, path[0].entity());
    assertSame(t.bsc, path[0].getTargetEntity());
    assertSame(t.network, path[1].getTargetEntity());
    assertNull(t.dict.isEntityAbove(t.cell, t.network));
    assertNull(t.dict.isEntityAbove(t.cell, t.cell));
    assertNull(t.dict.isEntityAbove(t.site, t.cell));

    // The bridge holds one connection per side, each a single link from its entity to BSC, the
    // first entity both share.
    EntityConnection[] bridge = t.dict.buildBridge(t.cell, t.site);
    assertSame(t.cell, bridge[0].getPath()[0].entity());
    assertSame(t.site, bridge[1].getPath()[0].entity());
    assertSame(t.bsc, bridge[1].getPath()[0].getTargetEntity());
    assertEquals(1, bridge[0].getPath().length);

    // With no parent and no links, no common entity exists, so buildBridge throws.
    WmEntity loose = t.entity(8, "Loose", null, "loose");
    try
    {
      t.dict.buildBridge(t.cell, loose);
      fail();
    }
    catch (WmDictionaryException e)
    {
      assertEquals("report.invalid.entityconnection", e.getMessage());
    }
  }

  @Test
  public void longNamesAreShortenedUniquelyAndStably()
  {
    SqlNameMap map = new SqlNameMap();
    // Exactly 30 characters, 26 letters plus "_abc", so it comes back as the same instance.
    String fits = "abcdefghijklmnopqrstuvwxyz_abc";
    assertSame(fits, map.getName(fits));
    // Longer names are cut to 30 characters, different for different inputs and the same on a
    // repeated call.
    String a = map.getName(fits+"_first_long_name");
    String b = map.getName(fits+"_second_long_name");
    assertEquals(30, a.length());
    assertEquals(30, b.length());
    assertNotEquals(a, b);
    assertEquals(a, map.getName(fits+"_first_long_name"));
  }

  @Test
  public void statementTextOrdersHintsSourcesAndGroups()
  {
    SelectStatement ss = new SelectStatement("s");
    ss.setOrderedHint();
    ss.setNoMergeHint();
    ss.setDistinct();
    ss.setComment("ER");
    ss.addFromTable("t1", "table_one");
    // Both hints share one block ahead of the comment. Sources added with the true flag (v, bt)
    // are written before table_one. A second t1 source and a key named like an existing selection
    // are dropped. Rollup keys go into ROLLUP after the plain keys.
    ss.addFrom("v", "SELECT 1 x", true);
    ss.addFromTable("bt", "driver", true, 500);
    ss.addFromTable("t1", "ignored");
    ss.addSelection("a", "t1.a");
    ss.addKey("k", "t1.k");
    ss.addKey("a", "t1.ignored");
    ss.addRollupKey(new NamedExpression("r", "x", ""), "v.r");
    ss.andWhere("t1.k = v.x");
    ss.andWhere("bt.k = t1.k");
    assertEquals("SELECT /*+ ORDERED NO_MERGE CARDINALITY(bt 500) */ /* ER */ DISTINCT t1.a a, t1.k k, v.r r\n"
        +"FROM (SELECT 1 x) v, driver bt, table_one t1\n"
        +"WHERE t1.k = v.x\n  AND bt.k = t1.k\n"
        +"GROUP BY t1.k, ROLLUP(v.r)", ss.getStatement());
  }

  @Test
  public void highestOfASequenceIsTheEntityNoOtherIsAbove()
  {
    TestTree t = new TestTree(false);
    // highest is the index of the entity none of the others is above: Network at 2 or 0, and BSC
    // at 1 when Cell and Site are both below it.
    assertEquals(2, new EntitySequence(new WmEntity[] { t.cell, t.bsc, t.network }).highest());
    assertEquals(0, new EntitySequence(new WmEntity[] { t.network, t.bsc, t.cell }).highest());
    assertEquals(1, new EntitySequence(new WmEntity[] { t.cell, t.bsc, t.site }).highest());
  }
}
