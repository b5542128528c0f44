/*
 * Dictionary error raised under a message key, as buildBridge does when no entity is above both.
 */
package com.jalnorex.common.expressions;

import com.jalnorex.common.exception.LocalizedException;

public class WmDictionaryException extends LocalizedException
{
  public WmDictionaryException(String key)
  {
    super(key);
  }
}
