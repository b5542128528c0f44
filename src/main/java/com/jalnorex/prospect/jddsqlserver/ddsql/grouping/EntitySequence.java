package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

import com.jalnorex.common.expressions.WmEntity;

/**
 * Entities whose neighbours are parent and child; position 0 is the traffic entity.
 */
public class EntitySequence
{
  private WmEntity[] _entities;

  public EntitySequence(WmEntity[] entities)
  {
    _entities = entities;
  }

  public WmEntity get(int i)
  {
    return(_entities[i]);
  }

  public int size()
  {
    return(_entities.length);
  }

  /**
   * The position of the entity that no other in the sequence is above: the first, replaced by
   * each later one that is an ancestor of the highest so far.
   */
  public int highest()
  {
    int result = 0;
    for(int i = 1; i < _entities.length; i++)
    {
      if(_entities[result].isAncestor(_entities[i]))
      {
        result = i;
      }
    }
    return(result);
  }
}
