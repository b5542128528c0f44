/*
 * Holds a report's grouping settings: ordinary keys, time keys and fields in insertion order, plus
 * the rollup flag and the filter text. getAllFields and getAllKeys build fresh lists each call, so
 * changing them leaves the stored lists alone. getKeys and getTimeKeys return the stored lists
 * themselves.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.WmEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A report's grouping: the focal entity, its keys, time keys and fields, the rollup setting and
 * the filter.
 */
public class GroupingData
{
  private WmEntity _entity;
  private List _keys = new ArrayList();
  private List _timeKeys = new ArrayList();
  private List _fields = new ArrayList();
  /**
   * Off unless setDoRollup(true) is called.
   */
  private boolean _doRollup = false;
  /**
   * Starts as an empty string rather than null, so getFilterString never returns null unless null
   * is set.
   */
  private String _filterString = "";

  public GroupingData(WmEntity entity)
  {
    _entity = entity;
  }

  public WmEntity getEntity()
  {
    return(_entity);
  }

  public void addKey(NamedExpression key)
  {
    _keys.add(key);
  }

  public List getKeys()
  {
    return(_keys);
  }

  public void addTimeKey(NamedExpression key)
  {
    _timeKeys.add(key);
  }

  public List getTimeKeys()
  {
    return(_timeKeys);
  }

  public void addField(NamedExpression field)
  {
    _fields.add(field);
  }

  /**
   * The keys, then the fields.
   */
  public List getAllFields()
  {
    // For example, keys {bsc_name, network_name} and field {value} give bsc_name, network_name,
    // value.
    List result = new ArrayList(_keys);
    result.addAll(_fields);
    return(result);
  }

  /**
   * The keys, then the time keys.
   */
  public List getAllKeys()
  {
    List result = new ArrayList(_keys);
    result.addAll(_timeKeys);
    return(result);
  }

  public void setDoRollup(boolean doRollup)
  {
    _doRollup = doRollup;
  }

  public boolean getDoRollup()
  {
    return(_doRollup);
  }

  public void setFilterString(String filterString)
  {
    _filterString = filterString;
  }

  public String getFilterString()
  {
    return(_filterString);
  }
}
