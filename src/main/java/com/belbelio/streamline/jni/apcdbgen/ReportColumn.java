/*
 * Describes one report column: its name, group, description, display type and two visibility
 * flags. The type arrives as an int code and is converted to a ColumnType when the object is
 * built. An unknown code therefore fails at construction, not later when the column is read.
 */
package com.belbelio.streamline.jni.apcdbgen;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ReportColumn {

    private final @NonNull String name;
    private final @NonNull String group;
    private final @NonNull String description;
    private final @NonNull ColumnType type;
    private final boolean visibleByDefault;
    private final boolean internalOnly;

    public ReportColumn(@NonNull String name, @NonNull String group, @NonNull String description, int type, boolean visibleByDefault,
            boolean internalOnly) {
        this.name = name;
        this.group = group;
        this.description = description;
        // Throws AssertionError for a code with no matching ColumnType, for example 6.
        this.type = ColumnType.fromInt(type);
        this.visibleByDefault = visibleByDefault;
        this.internalOnly = internalOnly;
    }

    public @NonNull String getName() {
        return name;
    }

    public @NonNull String getGroup() {
        return group;
    }

    public @NonNull String getDescription() {
        return description;
    }

    public @NonNull ColumnType getType() {
        return type;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public boolean isInternalOnly() {
        return internalOnly;
    }

    public enum ColumnType {
        number(0),
        percent(1),
        number_percent(2),
        ratio(3),
        histogram(4),
        sample_counter(5);

        /**
         * Integer code used to match incoming type values. Each constant's code equals its
         * position, from 0 to 5.
         */
        public final int cValue;

        ColumnType(int cValue) {
            this.cValue = cValue;
        }

        /**
         * Strict lookup. It turns the null from tryFromInt into an AssertionError that includes
         * the code.
         */
        static @NonNull ColumnType fromInt(int cValue) {
            ColumnType res = tryFromInt(cValue);
            if (res == null) {
                throw new AssertionError("unexpected code for column type: " + cValue);
            }
            return res;
        }

        /**
         * Scans values() linearly and returns the first constant whose code matches, or null if
         * none does.
         */
        static @Nullable ColumnType tryFromInt(int cValue) {
            for (ColumnType c : ColumnType.values()) {
                if (c.cValue == cValue) {
                    return c;
                }
            }
            return null;
        }
    }
}
