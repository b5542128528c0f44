/*
 * Gathers key expressions and the tables they read from, then writes them into a SelectStatement
 * as keys, FROM tables and WHERE joins. Callers set a focal entity and add fields through addField
 * or addFieldTable. Those calls register tables in an alias-keyed map and record the highest
 * entity seen. buildQuery then takes one of two paths, chosen by the dictionary's hierarchy mode:
 * it either joins through connection paths built by NCPathBuilder, or walks instance-context
 * tables from the focal entity upward. Both paths read the same key list, table map and focal and
 * highest entities.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.exception.LocalizedException;
import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpDictionary;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmVirtualField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 * Collects the key expressions and entity tables used to build a query.
 */
public class EntityDataQuery
{
  protected NamedExpressionList _keys = new NamedExpressionList();
  /**
   * Maps each table alias to its EntityDataTable. An alias is stored once, so a later addition
   * under the same alias reuses the first table.
   */
  private Map _entityDataTables = new HashMap();
  /**
   * Stays null until a table is added, and while it is null both build methods add nothing to the
   * statement.
   */
  private WmEntity _highestEntity = null;
  private WmEntity _focalEntity = null;
  /**
   * Holds every entity passed to trackEntity, with repeats collapsed by the set.
   */
  private Set _entitySet = new HashSet();

  public EntityDataQuery()
  {
  }

  public void setFocalEntity(WmEntity e)
  {
    _focalEntity = e;
  }

  public WmEntity getFocalEntity()
  {
    return _focalEntity;
  }

  protected WmEntity getHighestEntity()
  {
    return _highestEntity;
  }

  protected Map getEntityDataTables()
  {
    return _entityDataTables;
  }

  protected void trackEntity(WmEntity e)
  {
    _entitySet.add(e);
    trackHighEntity(e);
  }

  private void trackHighEntity(WmEntity e)
  {
    // The first tracked entity is always taken. After that, e replaces the current entity whenever
    // the current entity's isAncestor(e) returns true.
    if((_highestEntity == null) || (_highestEntity.isAncestor(e)))
    {
      _highestEntity = e;
    }
  }

  protected EntityDataTable addEntityTable(WmEntity e, String tableName, String tableAlias)
  {
    // An empty name counts as missing, so "" also raises NullPointerException instead of creating
    // a table with a blank name or alias.
    if(tableName == null || tableName.length() < 1)
    {
      throw new NullPointerException();
    }
    if(tableAlias == null || tableAlias.length() < 1)
    {
      throw new NullPointerException();
    }
    // The entity is tracked even when the alias already exists, so a repeated call can still
    // change the highest entity.
    trackEntity(e);
    EntityDataTable tbl = (EntityDataTable)_entityDataTables.get(tableAlias);
    // If a table already exists under this alias, it is returned unchanged and keeps its original
    // entity and table name.
    if(tbl == null)
    {
      tbl = new EntityDataTable(e,tableName,tableAlias);
      _entityDataTables.put(tableAlias,tbl);
    }
    return(tbl);
  }

  protected EntityDataTable removeEntityTable(String tableAlias)
  {
    return((EntityDataTable)(_entityDataTables.remove(tableAlias)));
  }

  protected EntityDataTable getEntityTable(String tableAlias)
  {
    return((EntityDataTable)(_entityDataTables.get(tableAlias)));
  }

  public String addField(WmField f, String fieldAlias) throws Exception
  {
    String result = null;
    if(f instanceof WmVirtualField)
    {
      result = addVirtualField(f,fieldAlias);
    }
    else
    {
      result = addStandardField(f,fieldAlias);
    }
    return(result);
  }

  public void addFieldTable(WmField f) throws Exception
  {
    // A time-series field is rejected before any table is registered, so a failure leaves the
    // query unchanged.
    if(f.isTimeSeries())
    {
      throw new Exception("Cannot use time-series fields for keys: "+f.fieldName());
    }
    // Only the table is registered here; no key expression is added.
    addTable(f);
  }

  protected EntityDataTable addTable(WmField f)
  {
    // All virtual fields of one entity share a single instance-context table aliased ic_<entity
    // name>. Standard fields use their table name as both the name and the alias.
    if(f instanceof WmVirtualField)
    {
      return(addEntityTable(f.entity(),
          "wmn_instance_context",
          instanceContextAlias(f.entity())));
    }
    else
    {
      return(addEntityTable(f.entity(),
          f.tableName(),
          f.tableName()));
    }
  }

  protected String addVirtualField(WmField f, String fieldAlias)
  {
    EntityDataTable table = addTable(f);
    if(fieldAlias == null)
    {
      // The default alias joins the entity and field names. For example, entity site with field
      // code gives the key site_code mapped to ic_site.code.
      fieldAlias = f.entityName()+"_"+f.fieldName();
    }
    _keys.addNamedExpression(fieldAlias,table.getAlias()+"."+f.fieldName(),f.entityName());
    return(fieldAlias);
  }

  protected String addStandardField(WmField f, String fieldAlias) throws Exception
  {
    EntityDataTable table = addTable(f);
    if(fieldAlias == null)
    {
      fieldAlias = f.fieldName();
    }
    String expression = f.sqlExpression();
    // A null or empty SQL expression falls back to alias.column. For example, field age in table
    // person with column age_col gives the key age mapped to person.age_col.
    if(expression == null || expression.length() == 0)
    {
      expression = table.getAlias()+"."+f.tableColumn();
    }
    _keys.addNamedExpression(fieldAlias,expression,f.entityName());
    return(fieldAlias);
  }

  private String buildNCQuery(SelectStatement ss, WmExpDictionary dictionary) throws LocalizedException
  {
    if(_highestEntity == null)
    {
      return("");
    }
    // The focal entity's nc_id becomes instance_id and its identifier attribute becomes the second
    // key, both placed ahead of the field keys.
    ss.addKey("instance_id",_focalEntity.getEntTable()+".nc_id");
    ss.addKey(dictionary.getEntityAlias(_focalEntity)+"_"+dictionary.getEntityIdentifier(_focalEntity.entityName()),
            _focalEntity.getEntTable()+"."+_focalEntity.getFdnAttr());
    String result = _focalEntity.getEntTable();
    //now add key selects
    Iterator it = _keys.getExpressionList().iterator();
    while(it.hasNext())
    {
      NamedExpression n = (NamedExpression)(it.next());
      ss.addKey(n.getName(),n.getExpression());
    }

    NCPathBuilder ncPathBuilder = new NCPathBuilder();
    //now add entity tables
    HashSet tables = new HashSet();
    if(_highestEntity == _focalEntity)
    {
      //very special case
      Object obj = ss._from.getByName(_focalEntity.getEntTable());
      if(null == obj)
      {
          ss.addFromTable(_focalEntity.getEntTable(),
                  _focalEntity.getEntTable());
      }
      tables.add(_focalEntity.getEntTable());
    }
    else
    {
      // When the focal entity is not the highest, the connection from the highest entity to the
      // focal one is joined in. A null connection adds no path.
      EntityConnection ec = dictionary.isEntityAbove(_highestEntity,_focalEntity);
      if (ec != null)
      {
         //add nc path:
         ncPathBuilder.buildNCPath(ss,ec,tables);
      }
      
    }
    it = _entityDataTables.values().iterator();
    while(it.hasNext())
    {
       EntityDataTable tbl = (EntityDataTable)(it.next());
       if(tables.contains(tbl.getTableName()))
       {
          continue;
       }
       WmEntity entity = tbl.getEntity();
       // The connection is looked up in both directions, starting with this entity above the focal
       // entity.
       EntityConnection ec = dictionary.isEntityAbove(entity,_focalEntity);
       if (ec == null)
       {
          ec = dictionary.isEntityAbove(_focalEntity,entity);
       }
       if (ec != null)
       {
          //add nc path:
          ncPathBuilder.buildNCPath(ss,ec,tables);
       }
       // Joins are added only when the table name is new here. A table already brought in by a
       // path gets no extra joins.
       if(tables.add(tbl.getTableName()))
       {
          //add entity table
          Object obj = ss._from.getByName(tbl.getTableName());
          if(null == obj)
          {
              ss.addFromTable(tbl.getTableName(),
                              tbl.getTableName());
          }
          ss.andWhere(entity.getEntTable()+"."
                  +entity.getFdnAttr()+ " = "
                  + tbl.getTableName()+"."
                  +entity.getFdnAttr());
          // Both tables are limited to rows whose timestamp-to-endstamp range contains dts.tstamp.
          // This method does not add the dts alias itself.
          ss.andWhere("dts.tstamp BETWEEN "
                  +entity.getEntTable()+".timestamp AND "
                  + entity.getEntTable()+".endstamp");
          ss.andWhere("dts.tstamp BETWEEN "
                  +tbl.getTableName()+".timestamp AND "
                  + tbl.getTableName()+".endstamp");
       }
    }

    return(result);
  }
  
  
public String buildQuery(SelectStatement ss, 
        WmExpDictionary dictionary) throws LocalizedException
  {
    if(dictionary.getHierarchyMode())
    {
      return(buildNCQuery(ss,dictionary));
    }
    String result = "";
    if(_highestEntity != null)
    {
      result = instanceContextAlias(_focalEntity);
      ss.addKey("instance_id",result+".instance_id");
      //now add key selects
      Iterator it = _keys.getExpressionList().iterator();
      while(it.hasNext())
      {
        NamedExpression n = (NamedExpression)(it.next());
        ss.addKey(n.getName(),n.getExpression());
      }
      // Every instance-context table joined below is tied to a wmn_context row whose context_use
      // is 'R'.
      ss.addFromTable("c","wmn_context");
      ss.andWhere("c.context_use = 'R'");
      WmEntity parent;
      WmEntity walker = _focalEntity;
      // walk up from the focal entity until the highest entity is passed
      while(walker != null)
      {
        // The walk stops at the first entity for which the highest entity's isAncestor returns
        // true, so that entity and everything above it get no tables.
        if(_highestEntity.isAncestor(walker))
        {
          break;
        }
        // Adding and then removing yields the instance-context table whether or not a virtual
        // field registered it. It also takes the table out of the map, so the final loop does not
        // add it again.
        addEntityTable(walker,
            "wmn_instance_context",
            instanceContextAlias(walker));
        EntityDataTable ic = removeEntityTable(instanceContextAlias(walker));
        ss.addFromTable(ic.getAlias(),ic.getTableName());
        ss.andWhere(ic.getAlias()+".context_id = c.context_id");
        ss.andWhere(ic.getAlias()+".entity_id = "+walker.entityId());
        // An ent_ table is joined only if something registered one under that alias.
        EntityDataTable ent = removeEntityTable(entityAlias(walker));
        if(ent!=null)
        {
          ss.addFromTable(ent.getAlias(),ent.getTableName());
          ss.andWhere(ent.getAlias()+".entity_id = "+walker.entityId());
          ss.andWhere(ic.getAlias()+".entity_id = "+ent.getAlias()+".entity_id");
        }
        parent = walker.parent();
        if(parent != null)
        {
          // The parent link is added only when the walk will continue to the parent, because the
          // parent's ic alias is added in the next pass.
          if(!_highestEntity.isAncestor(parent))
          {
            String pic = instanceContextAlias(parent);
            ss.andWhere(ic.getAlias()+".parentinstance_id = "+pic+".instance_id");
          }
        }
        walker = parent;
      }
      // The ic tables of walked entities are gone from the map by now. Each remaining table is
      // joined to its entity's instance-context alias by instance_id.
      it = _entityDataTables.values().iterator();
      while(it.hasNext())
      {
        EntityDataTable tbl = (EntityDataTable)(it.next());
        ss.addFromTable(tbl.getAlias(),tbl.getTableName());
        String icAlias = instanceContextAlias(tbl.getEntity());
        ss.andWhere(icAlias+".instance_id = "+tbl.getAlias()+".instance_id");
        
      }
    }
    return(result);
  }
  /**
   * For example, an entity named site gives ic_site. The same alias is used by addTable, so
   * virtual fields and this walk refer to one table.
   */
  public static String instanceContextAlias(WmEntity e)
  {
    return("ic_"+e.entityName()); 
  }
  public static String entityAlias(WmEntity e)
  {
    return("ent_"+e.entityName()); 
  }

}
