package com.jalnorex.common.expressions;

/**
 * How a field is aggregated. The grouping code only hands it on, so no constant is declared.
 */
public enum AggregationType
{
}
