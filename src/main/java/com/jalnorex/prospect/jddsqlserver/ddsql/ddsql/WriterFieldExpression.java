package com.jalnorex.prospect.jddsqlserver.ddsql.ddsql;

/**
 * An expression that a report writer can name. Nothing calls through it yet.
 */
public interface WriterFieldExpression
{
}
