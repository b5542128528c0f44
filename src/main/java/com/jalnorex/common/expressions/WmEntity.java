package com.jalnorex.common.expressions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A network entity of the dictionary: a node of the entity tree, with its table, the column that
 * holds its FDN, and its fields.
 */
public class WmEntity
{
  private int _entityId;
  private String _entityName;
  private WmEntity _parent;
  private String _entTable;
  private String _fdnAttr;
  private List _fields = new ArrayList();

  public WmEntity(int entityId, String entityName, WmEntity parent, String entTable, String fdnAttr)
  {
    _entityId = entityId;
    _entityName = entityName;
    _parent = parent;
    _entTable = entTable;
    _fdnAttr = fdnAttr;
  }

  public int entityId()
  {
    return(_entityId);
  }

  public String entityName()
  {
    return(_entityName);
  }

  public WmEntity parent()
  {
    return(_parent);
  }

  public String getEntTable()
  {
    return(_entTable);
  }

  public String getFdnAttr()
  {
    return(_fdnAttr);
  }

  public void addField(WmField f)
  {
    _fields.add(f);
  }

  public WmField findField(String name)
  {
    Iterator it = _fields.iterator();
    while(it.hasNext())
    {
      WmField f = (WmField)it.next();
      if(f.fieldName().equals(name))
      {
        return(f);
      }
    }
    return(null);
  }

  public List getFields()
  {
    return(_fields);
  }

  /**
   * True when other is a proper ancestor of this entity, reached by climbing parent().
   */
  public boolean isAncestor(WmEntity other)
  {
    for(WmEntity walker = _parent; walker != null; walker = walker.parent())
    {
      if(walker == other)
      {
        return(true);
      }
    }
    return(false);
  }

  /**
   * Climbing from this entity, itself first, the first that is other or an ancestor of other.
   */
  public WmEntity commonAncestor(WmEntity other)
  {
    for(WmEntity walker = this; walker != null; walker = walker.parent())
    {
      if(walker == other || other.isAncestor(walker))
      {
        return(walker);
      }
    }
    return(null);
  }
}
