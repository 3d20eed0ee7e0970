/*
 * Keeps report handlers keyed by their type in a LinkedHashMap, so iteration follows registration
 * order. register rejects a type that is already present, replaceHandler needs one that is, and
 * looking up an unknown type throws FatalError.
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.LogicError;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The report handlers by type, in the order they were registered.
 */
public class HandlerRegistry implements Iterable<ReportHandler>
{
    private final Map<String, ReportHandler> handlers = new LinkedHashMap<>();

    public void register(ReportHandler _handler)
    {
        if (handlers.containsKey(_handler.getType()))
        {
            throw new LogicError("Report type registered twice: " + _handler.getType());
        }
        handlers.put(_handler.getType(), _handler);
    }

    /** Puts _handler in place of the registered handler of the same type, keeping its position. */
    public void replaceHandler(ReportHandler _handler)
    {
        if (!handlers.containsKey(_handler.getType()))
        {
            throw new LogicError("No report type to replace: " + _handler.getType());
        }
        handlers.put(_handler.getType(), _handler);
    }

    public ReportHandler getHandler(String _type)
    {
        ReportHandler handler = handlers.get(_type);
        if (handler == null)
        {
            // An unknown type throws rather than giving null, so callers need no null check;
            // isKnownType tests a type without throwing.
            throw new FatalError("Unknown report type: " + _type);
        }
        return handler;
    }

    public boolean isKnownType(String _type)
    {
        return handlers.containsKey(_type);
    }

    public int getMaxTypeLength()
    {
        // Gives the length of the longest registered type, or 0 when none is registered; with
        // "csv", "html" and "json" registered it gives 4.
        return handlers.keySet().stream().mapToInt(String::length).max().orElse(0);
    }

    @Override
    public Iterator<ReportHandler> iterator()
    {
        return handlers.values().iterator();
    }
}
