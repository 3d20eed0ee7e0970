package com.belbelio.streamline.model.iterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The items of one kind in a selection: each selected element is turned into an item by
 * convert(); elements that give null are skipped.
 *
 * @param <T> the kind of item
 */
public abstract class SelectionIterator<T> implements Iterable<@NonNull T>
{
    private final @Nullable ISelection m_selection;

    protected SelectionIterator(final @Nullable ISelection _selection)
    {
        m_selection = _selection;
    }

    /**
     * The item _element stands for, or null when it is none.
     */
    protected abstract @Nullable T convert(@NonNull Object _element);

    @Override
    public @NonNull Iterator<@NonNull T> iterator()
    {
        final ISelection selection = m_selection;
        if (!(selection instanceof IStructuredSelection))
        {
            return Collections.emptyIterator();
        }
        final List<@NonNull T> result = new ArrayList<>();
        for (final Object element : ((IStructuredSelection) selection).toList())
        {
            if (element != null)
            {
                final T item = convert(element);
                if (item != null)
                {
                    result.add(item);
                }
            }
        }
        return result.iterator();
    }

    public static <T> @NonNull Set<@NonNull T> toSet(final @NonNull Iterable<@NonNull T> _items)
    {
        final Set<@NonNull T> result = new LinkedHashSet<>();
        _items.forEach(result::add);
        return result;
    }

    public static <T> @NonNull T @NonNull [] toArray(final @NonNull Iterable<@NonNull T> _items, final @NonNull T @NonNull [] _array)
    {
        final List<@NonNull T> result = new ArrayList<>();
        _items.forEach(result::add);
        return result.toArray(_array);
    }
}
