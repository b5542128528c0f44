/*
 * Collects, per entity, the fields that a report's entity-data view selects, and keeps one list of
 * all their named expressions across entities. addField creates an entity's EntityData on first
 * use and registers the field under a name cut to Oracle length by the shared SqlNameMap. Entities
 * outside the sequence are also tracked in a separate query. Accessors that take a position
 * resolve it through the EntitySequence, and the aliases come from EntityDataQuery's static
 * helpers.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.prospect.common.util.SqlNameMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The entity data that a report's entity-data view selects, over a sequence of entities.
 */
public class EntityDataManager
{
  /**
   * Position 0 is the traffic entity, which getTraficTables scans.
   */
  private EntitySequence _sequence;
  private SqlNameMap _nameMap;
  private NamedExpressionList _fields = new NamedExpressionList();
  /**
   * WmEntity defines no equals or hashCode, so this map finds an entity's data by object identity.
   */
  private Map _entityData = new HashMap();
  /** Tracks the entities outside the sequence, so that its highest is where the climb ends. */
  private EntityDataQuery _entityDataExtra = new EntityDataQuery();
  /**
   * Stays null until the first filter is added, so the getter returns null, not an empty list,
   * when none were added.
   */
  private List _secondaryKeyFilterExpressions = null;

  public EntityDataManager(EntitySequence sequence, SqlNameMap nameMap)
  {
    _sequence = sequence;
    _nameMap = nameMap;
  }

  public void addField(WmEntity e, WmField f, String name) throws Exception
  {
    EntityData data = getEntityData(e);
    if(data == null)
    {
      data = new EntityData();
      _entityData.put(e, data);
    }
    // data.addField returns an alias. The expression found under that alias in the entity's keys
    // joins the overall list, where a name already present keeps its first expression.
    String alias = data.addField(f, _nameMap.getName(name));
    _fields.addNamedExpression(data._keys.getByName(alias));
    if(!inSequence(e))
    {
      _entityDataExtra.trackEntity(e);
    }
  }

  private boolean inSequence(WmEntity e)
  {
    // This is an identity scan over the sequence, since entities are compared with ==.
    for(int i = 0; i < _sequence.size(); i++)
    {
      if(_sequence.get(i) == e)
      {
        return(true);
      }
    }
    return(false);
  }

  public void addNamedExpression(NamedExpression n)
  {
    _fields.addNamedExpression(n);
  }

  public List getFields()
  {
    return(_fields.getExpressionList());
  }

  public NamedExpression findField(String name)
  {
    return(_fields.getByName(name));
  }

  public EntitySequence getEntitySequence()
  {
    return(_sequence);
  }

  public EntityData getEntityData(int i)
  {
    return(getEntityData(_sequence.get(i)));
  }

  public EntityData getEntityData(WmEntity e)
  {
    return((EntityData)_entityData.get(e));
  }

  public String generateICAlias(int i)
  {
    return(generateICAlias(_sequence.get(i)));
  }

  public String generateICAlias(WmEntity e)
  {
    return(EntityDataQuery.instanceContextAlias(e));
  }

  public String generateEntityAlias(int i)
  {
    return(generateEntityAlias(_sequence.get(i)));
  }

  public String generateEntityAlias(WmEntity e)
  {
    return(EntityDataQuery.entityAlias(e));
  }

  public EntityDataQuery getEntityDataExtra()
  {
    return(_entityDataExtra);
  }

  /**
   * The tables of the traffic entity's time-series fields, each once, in field order.
   */
  public List getTraficTables()
  {
    List result = new ArrayList();
    // Only the traffic entity at position 0 is scanned, and contains keeps each table once. For
    // example, two time-series fields in cell_traffic yield the single entry cell_traffic.
    Iterator it = _sequence.get(0).getFields().iterator();
    while(it.hasNext())
    {
      WmField f = (WmField)it.next();
      if(f.isTimeSeries() && !result.contains(f.tableName()))
      {
        result.add(f.tableName());
      }
    }
    return(result);
  }

  public void addSecondaryKeyFilterExpression(String expression)
  {
    // The list is created on the first add.
    if(_secondaryKeyFilterExpressions == null)
    {
      _secondaryKeyFilterExpressions = new ArrayList();
    }
    _secondaryKeyFilterExpressions.add(expression);
  }

  public List getSecondaryKeyFilterExpressions()
  {
    return(_secondaryKeyFilterExpressions);
  }
}
