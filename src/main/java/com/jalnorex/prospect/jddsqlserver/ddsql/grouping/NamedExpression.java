/*
 * Holds one named SQL expression together with a parent name and an optional aggregation type.
 * EntityDataQuery creates one of these for each key, passing the entity name as the parent.
 * Entity, field and entity alias are separate properties that both constructors leave null.
 */
package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.prospect.jddsqlserver.ddsql.ddsql.WriterFieldExpression;

public class NamedExpression implements WriterFieldExpression,Cloneable
{
  String _name;
  String _expression;
  String _parentName;
  AggregationType _aggregationType;
  WmEntity entity;
  WmField field;
  String entityAlias;
  public NamedExpression(String name, String exp, String parentName, AggregationType aggr)
  {
    _name = name;
    _expression = exp;
    _parentName = parentName;
    _aggregationType = aggr;
  }

  public NamedExpression(String name, String exp, String parentName)
  {
    // The three-argument form leaves the aggregation type null.
    this(name, exp, parentName, null);
  }

  public Object clone()
  {
    try
    {
      // Object.clone gives a shallow copy, so the clone shares the entity, field and aggregation
      // objects. Because the class implements Cloneable, the catch is not expected to run.
      return(super.clone());
    }
    catch(CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }
  }

  public String getName()
  {
    return(_name);
  }

  public void setName(String name)
  {
    _name = name; 
  }

  public String getExpression()
  {
    return(_expression);
  }

  public void setExpression(String expression)
  {
    _expression = expression;
  }

  public String getParentName()
  {
    return(_parentName);
  }

  public AggregationType getAggregationType()
  {
    return _aggregationType;
  }

  public String asString(String fn)
  {
    // Builds a call-like string without escaping quotes. For example, fn key with name age,
    // expression person.age_col and parent person gives key("age", "person.age_col", "person").
    return(fn+"(\""+_name+"\", "+
            "\""+_expression+"\", "+ 
            "\""+_parentName+"\")");
  }
  
  public WmEntity getEntity() {
      return entity;
  }

  public void setEntity(WmEntity entity) {
      this.entity = entity;
  }

  public WmField getField() {
      return field;
  }

  public void setField(WmField field) {
      this.field = field;
  }
  
  public String getEntityAlias() {
      return entityAlias;
  }

  public void setEntityAlias(String entityAlias) {
      this.entityAlias = entityAlias;
  }
  
  
}
