package com.jalnorex.common.exception;

/**
 * An error identified by a message key, such as report.invalid.entityfilter, which getMessage()
 * gives.
 */
public class LocalizedException extends Exception
{
  public LocalizedException(String key)
  {
    super(key);
  }
}
