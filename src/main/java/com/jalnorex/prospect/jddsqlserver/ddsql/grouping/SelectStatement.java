/*
 * Accumulates the parts of one SELECT and renders them in getStatement. The order is: hints
 * (ORDERED, NO_MERGE, then the CARDINALITY entries), the comment, DISTINCT, the selections, FROM
 * with the first sources moved ahead, WHERE joined by AND, and GROUP BY with an optional ROLLUP.
 * Selections and sources are held in NamedExpressionLists, so a repeated name is ignored, and
 * render writes each entry as its expression followed by its name.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The SQL text of one SELECT statement: hints, selections, sources, conditions and grouping keys.
 * A selection or source under a name already held is ignored.
 */
public class SelectStatement
{
  private String _name;
  private String _comment = null;
  private boolean _ordered = false;
  private boolean _noMerge = false;
  private boolean _distinct = false;
  NamedExpressionList _selections = new NamedExpressionList();
  NamedExpressionList _from = new NamedExpressionList();
  /**
   * Names of the sources that lead the FROM list; among themselves they keep insertion order.
   */
  private Set _firstSources = new HashSet();
  private List _cardinalities = new ArrayList();
  private List _where = new ArrayList();
  private List _groupBy = new ArrayList();
  private List _rollup = new ArrayList();

  public SelectStatement(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return(_name);
  }

  public void setComment(String comment)
  {
    _comment = comment;
  }

  public String getComment()
  {
    return(_comment);
  }

  public void setOrderedHint()
  {
    _ordered = true;
  }

  public void setNoMergeHint()
  {
    _noMerge = true;
  }

  public void setDistinct()
  {
    _distinct = true;
  }

  public void addSelection(String name, String expression)
  {
    _selections.addNamedExpression(name, expression, "");
  }

  public void addKey(String name, String expression)
  {
    addGrouped(name, expression, _groupBy);
  }

  public void addKey(NamedExpression key, String expression)
  {
    addGrouped(key.getName(), expression, _groupBy);
  }

  public void addRollupKey(NamedExpression key, String expression)
  {
    addGrouped(key.getName(), expression, _rollup);
  }

  private void addGrouped(String name, String expression, List group)
  {
    // The key is added only when no selection has its name yet. So the same key added twice gives
    // one selection and one grouping entry, and an earlier plain addSelection under that name
    // keeps the key out of grouping too.
    if(_selections.getByName(name) == null)
    {
      addSelection(name, expression);
      group.add(expression);
    }
  }

  public void andWhere(String condition)
  {
    _where.add(condition);
  }

  public void addFromTable(String alias, String table)
  {
    addFromTable(alias, table, false);
  }

  public void addFromTable(String alias, String table, boolean first)
  {
    addSource(alias, table, first);
  }

  public void addFromTable(String alias, String table, boolean first, int cardinality)
  {
    if(addSource(alias, table, first))
    {
      // The hint is added only for a new source, so a repeated alias adds no second hint. For
      // example, alias t with 500 gives CARDINALITY(t 500).
      _cardinalities.add("CARDINALITY("+alias+" "+cardinality+")");
    }
  }

  /**
   * Adds the statement as the inline view "(statement) name".
   */
  public void addFrom(String name, String statement, boolean first)
  {
    // The parentheses make the statement an inline view, and render appends the name as its alias,
    // giving (SELECT ...) name.
    addSource(name, "("+statement+")", first);
  }

  private boolean addSource(String name, String source, boolean first)
  {
    // A name already in FROM returns false and leaves the first source and its first flag
    // unchanged.
    if(_from.getByName(name) != null)
    {
      return(false);
    }
    _from.addNamedExpression(name, source, "");
    if(first)
    {
      _firstSources.add(name);
    }
    return(true);
  }

  public String getStatement()
  {
    StringBuffer s = new StringBuffer("SELECT");
    List hints = new ArrayList();
    if(_ordered)
    {
      hints.add("ORDERED");
    }
    if(_noMerge)
    {
      hints.add("NO_MERGE");
    }
    hints.addAll(_cardinalities);
    if(hints.size() > 0)
    {
      s.append(" /*+ ").append(join(hints, " ")).append(" */");
    }
    if(_comment != null)
    {
      s.append(" /* ").append(_comment).append(" */");
    }
    if(_distinct)
    {
      s.append(" DISTINCT");
    }
    s.append(" ").append(join(render(_selections.getExpressionList()), ", "));
    // The first sources go ahead of the others, so that the ORDERED hint joins from them.
    List first = new ArrayList();
    List rest = new ArrayList();
    Iterator it = _from.getExpressionList().iterator();
    while(it.hasNext())
    {
      NamedExpression n = (NamedExpression)it.next();
      (_firstSources.contains(n.getName()) ? first : rest).add(n);
    }
    // The first sources come first in their insertion order, followed by the rest in theirs.
    first.addAll(rest);
    // With no sources, no FROM clause is written.
    if(first.size() > 0)
    {
      s.append("\nFROM ").append(join(render(first), ", "));
    }
    if(_where.size() > 0)
    {
      s.append("\nWHERE ").append(join(_where, "\n  AND "));
    }
    List groups = new ArrayList(_groupBy);
    if(_rollup.size() > 0)
    {
      // Rollup keys come after the plain keys, for example GROUP BY a, ROLLUP(b, c).
      groups.add("ROLLUP("+join(_rollup, ", ")+")");
    }
    if(groups.size() > 0)
    {
      s.append("\nGROUP BY ").append(join(groups, ", "));
    }
    return(s.toString());
  }

  private static List render(List expressions)
  {
    List result = new ArrayList();
    Iterator it = expressions.iterator();
    while(it.hasNext())
    {
      NamedExpression n = (NamedExpression)it.next();
      // The name follows the expression, so it acts as the column or table alias.
      result.add(n.getExpression()+" "+n.getName());
    }
    return(result);
  }

  private static String join(List parts, String separator)
  {
    StringBuffer s = new StringBuffer();
    Iterator it = parts.iterator();
    while(it.hasNext())
    {
      s.append(it.next());
      // The separator goes only between items, so a single item gets none.
      if(it.hasNext())
      {
        s.append(separator);
      }
    }
    return(s.toString());
  }
}
