package com.jalnorex.prospect.jddsqlserver.ddsql.grouping;

/**
 * A query that drives a report. Nothing calls through it yet.
 */
public interface DriverQuery
{
}
