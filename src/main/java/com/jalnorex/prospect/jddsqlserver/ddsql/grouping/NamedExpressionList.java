package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Named expressions in the order added. A name already held keeps its first expression and a
 * later add under it is ignored.
 */
public class NamedExpressionList
{
  private List _expressions = new ArrayList();

  public void addNamedExpression(String name, String expression, String parentName)
  {
    addNamedExpression(new NamedExpression(name, expression, parentName));
  }

  public void addNamedExpression(NamedExpression n)
  {
    if(getByName(n.getName()) == null)
    {
      _expressions.add(n);
    }
  }

  public List getExpressionList()
  {
    return(_expressions);
  }

  /**
   * Scans the list, since keys are renamed in place after they are added.
   */
  public NamedExpression getByName(String name)
  {
    Iterator it = _expressions.iterator();
    while(it.hasNext())
    {
      NamedExpression n = (NamedExpression)it.next();
      if(n.getName().equals(name))
      {
        return(n);
      }
    }
    return(null);
  }
}
