package com.jalnorex.common.expressions;

/**
 * A value held on the entity's own wmn_instance_context row, in the column of its name.
 */
public class WmVirtualField extends WmField
{
  public WmVirtualField(WmEntity entity, String fieldName)
  {
    super(entity, fieldName, "wmn_instance_context", fieldName);
  }
}
