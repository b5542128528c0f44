package com.jalnorex.common.expressions;

import com.jalnorex.common.expressions.nc.WmNCField;

/**
 * The link fields that lead from a lower entity to an upper one: the first step's entity is the
 * lower entity, each step's target is the next step's entity, the last target is the upper one.
 */
public class EntityConnection
{
  private WmNCField[] _path;

  public EntityConnection(WmNCField[] path)
  {
    _path = path;
  }

  public WmNCField[] getPath()
  {
    return(_path);
  }
}
