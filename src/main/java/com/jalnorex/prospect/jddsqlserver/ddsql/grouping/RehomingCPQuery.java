package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

/**
 * Wraps the IC driver so that, with rehoming, rows recorded against an instance that has since
 * moved are reported under its new instance.
 */
public class RehomingCPQuery
{
  protected SelectStatement _cp;
  protected boolean _useRehoming;

  /**
   * The entity id is taken for the caller's sake; the SQL takes no literal value from it.
   */
  public RehomingCPQuery(SelectStatement cp, boolean useRehoming, int entityId)
  {
    _cp = cp;
    _useRehoming = useRehoming;
  }

  public String getStatement()
  {
    if(!_useRehoming)
    {
      return(_cp.getStatement());
    }
    String inner = _cp.getName();
    SelectStatement ss = new SelectStatement("cp");
    ss.addSelection("value", inner+".value");
    ss.addSelection("tstamp", inner+".tstamp");
    ss.addSelection("instance_id", "NVL(rh.newinstance_id, "+inner+".instance_id)");
    ss.addFrom(inner, _cp.getStatement(), true);
    ss.addFromTable("rh", "wmn_rehoming");
    ss.andWhere("rh.instance_id (+)= "+inner+".instance_id");
    return(ss.getStatement());
  }
}
