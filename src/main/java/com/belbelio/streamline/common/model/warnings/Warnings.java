/*
 * Collects the warnings of a capture in the order they arrive, dropping any that equal one already
 * held, and tells listeners after each change. All reads and writes of the set lock on the set
 * itself. Listeners are called after that lock is released, and only when something new was
 * actually added. load parses a warnings XML file and passes everything it read to addAll, so a
 * loaded file triggers at most one notification. Readers always get a copy, so they can iterate
 * while other threads keep adding.
 */
package com.belbelio.streamline.common.model.warnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.warnings.WarningItem;

/**
 * A thread-safe collection of warnings. Listeners are told on the thread that added a warning.
 */
public class Warnings implements IWarnings, IRawWarnings
{
    /** The file warnings are saved in, inside a report or import folder. */
    public static final String FILE_NAME = "warnings.xml"; //$NON-NLS-1$

    private static final String TAG_WARNINGS = "warnings"; //$NON-NLS-1$
    private static final String TAG_WARNING = "warning"; //$NON-NLS-1$

    /**
     * LinkedHashSet keeps insertion order and uses WarningItem's equals to drop duplicates; every
     * access synchronizes on this set.
     */
    private final LinkedHashSet<WarningItem> m_items = new LinkedHashSet<>();
    /**
     * Copy-on-write, so notifyListeners can iterate with no lock while listeners are added or
     * removed, even from inside a callback.
     */
    private final CopyOnWriteArrayList<IWarningListener> m_listeners = new CopyOnWriteArrayList<>();

    public Warnings()
    {
    }

    /**
     * Reads the &lt;warning/&gt; elements of the warnings file, as {@link WarningItem} writes them.
     * A folder without the file adds nothing; a file that cannot be read is logged.
     */
    @Override
    public void load(File _directory)
    {
        final File file = new File(_directory, FILE_NAME);
        if (!file.isFile())
        {
            return;
        }
        // Items are gathered first and added in one batch so listeners hear once; after a read
        // error, the items parsed before it are still added.
        final List<WarningItem> loaded = new ArrayList<>();
        try (XMLParser xml = XMLParser.create(file))
        {
            String tag;
            while ((tag = xml.nextTag()) != null)
            {
                // Top-level elements other than the warnings element are skipped whole.
                if (!TAG_WARNINGS.equals(tag))
                {
                    xml.skip();
                    continue;
                }
                // The marker is passed to nextTag so the inner loop reads only the children of
                // this warnings element.
                final String marker = xml.getMarker();
                while ((tag = xml.nextTag(marker)) != null)
                {
                    if (TAG_WARNING.equals(tag))
                    {
                        loaded.add(new WarningItem(xml));
                    }
                    else
                    {
                        xml.skip();
                    }
                }
            }
        }
        catch (IOException exception)
        {
            CommonPlugin.warning("Unable to read " + file, exception); //$NON-NLS-1$
        }
        addAll(loaded);
    }

    @Override
    public void add(WarningItem _item)
    {
        final boolean added;
        synchronized (m_items)
        {
            added = m_items.add(_item);
        }
        // Listeners run after the lock is released, so slow listener work does not block other
        // threads adding or reading; an equal warning adds nothing and notifies no one.
        if (added)
        {
            notifyListeners();
        }
    }

    private void addAll(List<WarningItem> _items)
    {
        boolean added = false;
        synchronized (m_items)
        {
            for (WarningItem item : _items)
            {
                // The |= keeps true once any item is new; loading three warnings of which one is
                // already held still gives exactly one notification.
                added |= m_items.add(item);
            }
        }
        if (added)
        {
            notifyListeners();
        }
    }

    @Override
    public int size()
    {
        synchronized (m_items)
        {
            return m_items.size();
        }
    }

    @Override
    public List<WarningItem> getItems()
    {
        synchronized (m_items)
        {
            // A copy, so the caller can keep or iterate it without the lock while others add.
            return new ArrayList<>(m_items);
        }
    }

    /** Iterates a copy, so warnings may be added meanwhile. */
    @Override
    public Iterator<WarningItem> iterator()
    {
        synchronized (m_items)
        {
            return new ArrayList<>(m_items).iterator();
        }
    }

    @Override
    public void addListener(IWarningListener _listener)
    {
        // addIfAbsent means registering the same listener twice still gives one call per update.
        m_listeners.addIfAbsent(_listener);
    }

    @Override
    public void removeListener(IWarningListener _listener)
    {
        m_listeners.remove(_listener);
    }

    private void notifyListeners()
    {
        for (IWarningListener listener : m_listeners)
        {
            listener.warningsUpdated();
        }
    }
}
