package com.jalnorex.common.expressions;

/**
 * The vendor_id column of the entity's table.
 */
public class WmVendorIdField extends WmField
{
  public WmVendorIdField(WmEntity entity)
  {
    super(entity, "vendor_id", entity.getEntTable(), "vendor_id");
  }
}
