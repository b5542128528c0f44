package com.jalnorex.prospect.common.util;

import com.jalnorex.common.expressions.WmEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Fits SQL names to Oracle's 30 characters. A longer name is cut and ended with a number that
 * keeps it unique in this map; the same long name always gets the same short name.
 */
public class SqlNameMap
{
  private Map _names = new HashMap();

  public String getName(String name)
  {
    if(name.length() <= 30)
    {
      return(name);
    }
    String result = (String)_names.get(name);
    if(result == null)
    {
      String suffix = "_"+(_names.size() + 1);
      result = name.substring(0, 30 - suffix.length())+suffix;
      _names.put(name, result);
    }
    return(result);
  }

  public String generateICAlias(WmEntity e, String suffix)
  {
    return(getName("ic_"+e.entityName()+suffix));
  }
}
