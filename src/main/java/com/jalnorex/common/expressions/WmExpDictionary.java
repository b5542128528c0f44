package com.jalnorex.common.expressions;

import com.jalnorex.common.expressions.nc.WmNCField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The entity dictionary: the entities by name, their aliases and identifier fields, field name
 * aliases and vendor filters. In hierarchy mode entities are linked through their WmNCFields.
 */
public class WmExpDictionary
{
  private boolean _hierarchyMode;
  private Map _entities = new HashMap();
  private Map _entityAliases = new HashMap();
  private Map _entityIdentifiers = new HashMap();
  private Map _fieldnameAliases = new HashMap();
  private Map _vendorFilters = new HashMap();

  public WmExpDictionary(boolean hierarchyMode)
  {
    _hierarchyMode = hierarchyMode;
  }

  public boolean getHierarchyMode()
  {
    return(_hierarchyMode);
  }

  public void addEntity(WmEntity e, String alias, String identifier)
  {
    _entities.put(e.entityName(), e);
    _entityAliases.put(e, alias);
    _entityIdentifiers.put(e.entityName(), identifier);
  }

  public WmEntity findEntity(String name)
  {
    return((WmEntity)_entities.get(name));
  }

  public String getEntityAlias(WmEntity e)
  {
    return((String)_entityAliases.get(e));
  }

  public String getEntityIdentifier(String entityName)
  {
    return((String)_entityIdentifiers.get(entityName));
  }

  public WmField findField(WmEntity e, String name)
  {
    return(e.findField(name));
  }

  public void setFieldnameAlias(String field, String alias)
  {
    _fieldnameAliases.put(field, alias);
  }

  public String getFieldnameAlias(String field)
  {
    String alias = (String)_fieldnameAliases.get(field);
    return(alias == null ? field : alias);
  }

  public void setVendorFilter(WmEntity e, int[] vendorIds)
  {
    _vendorFilters.put(e, vendorIds);
  }

  public int[] getVendorFilter(WmEntity e)
  {
    return((int[])_vendorFilters.get(e));
  }

  public WmVendorIdField getVendorIdField(WmEntity e)
  {
    return(new WmVendorIdField(e));
  }

  /**
   * The link path that climbs from below, depth first, to above; null when above is not reached.
   */
  public EntityConnection isEntityAbove(WmEntity above, WmEntity below)
  {
    List path = new ArrayList();
    if(above == below || !climb(below, above, path))
    {
      return(null);
    }
    return(new EntityConnection((WmNCField[])path.toArray(new WmNCField[path.size()])));
  }

  private boolean climb(WmEntity from, WmEntity above, List path)
  {
    if(from == above)
    {
      return(true);
    }
    Iterator it = from.getFields().iterator();
    while(it.hasNext())
    {
      Object f = it.next();
      if(f instanceof WmNCField)
      {
        path.add(f);
        if(climb(((WmNCField)f).getTargetEntity(), above, path))
        {
          return(true);
        }
        path.remove(path.size() - 1);
      }
    }
    return(false);
  }

  /**
   * Joins two entities that are not above each other through the first entity, climbing from a
   * breadth first, that is above both: { path from a to it, path from b to it }.
   */
  public EntityConnection[] buildBridge(WmEntity a, WmEntity b) throws WmDictionaryException
  {
    LinkedList queue = new LinkedList();
    Set seen = new HashSet();
    queue.add(a);
    while(!queue.isEmpty())
    {
      Iterator it = ((WmEntity)queue.removeFirst()).getFields().iterator();
      while(it.hasNext())
      {
        Object f = it.next();
        if(!(f instanceof WmNCField))
        {
          continue;
        }
        WmEntity c = ((WmNCField)f).getTargetEntity();
        EntityConnection toB = isEntityAbove(c, b);
        if(toB != null)
        {
          return(new EntityConnection[] { isEntityAbove(c, a), toB });
        }
        if(seen.add(c))
        {
          queue.add(c);
        }
      }
    }
    throw new WmDictionaryException("report.invalid.entityconnection");
  }
}
