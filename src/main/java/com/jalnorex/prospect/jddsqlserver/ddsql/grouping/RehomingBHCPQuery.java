/*
 * Builds the busy-hour driver by nesting the query that RehomingCPQuery gives inside two inline
 * views. The inner view ranks each row by value within its instance and calendar day, and the
 * outer view keeps the rows ranked 1.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

/**
 * The busy-hour form: of the rows that RehomingCPQuery gives, keeps for each instance and day the
 * one with the highest value.
 */
public class RehomingBHCPQuery extends RehomingCPQuery
{
  public RehomingBHCPQuery(SelectStatement cp, boolean useRehoming, int entityId)
  {
    super(cp, useRehoming, entityId);
  }

  public String getStatement()
  {
    SelectStatement ranked = new SelectStatement("ranked_cp");
    ranked.addSelection("value", "rh_cp.value");
    ranked.addSelection("tstamp", "rh_cp.tstamp");
    ranked.addSelection("instance_id", "rh_cp.instance_id");
    // RANK gives equal values the same rank, so two rows tied for a day's highest value both reach
    // the outer query.
    ranked.addSelection("bh_rank",
        "RANK() OVER (PARTITION BY rh_cp.instance_id, TRUNC(rh_cp.tstamp) ORDER BY rh_cp.value DESC)");
    // When rehoming is on, super.getStatement() has already mapped moved instances to their new
    // ids, so ranking groups on the new instance.
    ranked.addFrom("rh_cp", super.getStatement(), true);

    SelectStatement bh = new SelectStatement("cp");
    bh.addSelection("value", "ranked_cp.value");
    bh.addSelection("tstamp", "ranked_cp.tstamp");
    bh.addSelection("instance_id", "ranked_cp.instance_id");
    bh.addFrom(ranked.getName(), ranked.getStatement(), true);
    bh.andWhere("ranked_cp.bh_rank = 1");
    return(bh.getStatement());
  }
}
