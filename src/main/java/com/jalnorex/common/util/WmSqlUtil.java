package com.jalnorex.common.util;

public class WmSqlUtil
{
  /**
   * The prefix, the index, "_" and the name, cut to Oracle's 30 characters.
   */
  public static String makeValidOracleName(String prefix, int index, String name)
  {
    String result = prefix+index+"_"+name;
    return(result.length() > 30 ? result.substring(0, 30) : result);
  }
}
