package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A category of the available events outline, holding its events as children.
 */
public class CategoryRow extends BaseRow {
    private final @NonNull String mName;
    private final @Nullable Category mCategory;

    public CategoryRow(@NonNull Category category) {
        mName = category.getName();
        mCategory = category;
    }

    /**
     * A category that no events.xml category stands behind, such as the SPE sources.
     */
    public CategoryRow(@NonNull String name, boolean open) {
        mName = name;
        mCategory = null;
        setOpen(open);
    }

    public @Nullable Category getCategory() {
        return mCategory;
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    @Override
    public String getDataAsText(SimpleColumn column) {
        return mName;
    }
}
