/*
 * Base for code-view context menu contributors, holding shared helpers: shortening symbol names
 * and source references for labels, escaping ampersands in menu text, ranking map entries by
 * value, and adding at most MAX_ITEMS entries. Cleanup does nothing and priority is 0.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.jni.apcdbgen.proto.ISourceLineReference;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SymbolName;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;
import com.belbelio.utils.NullChecking;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

public abstract class AbstractCodeContextMenuContributor implements IContextMenuContributor{

	protected static final int THRESHOLD = 100;
	protected static final int MAX_ITEMS = 10;

	protected static @NonNull String fixAmp(@NonNull String sym) {
		// SWT menu text treats a single ampersand as a mnemonic marker; doubling it shows a
		// literal ampersand.
		return sym.replace("&", "&&"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected static @NonNull String truncateSourceLine(@NonNull ISourceLineReference key) {
		String name = key.getSourceFile().getFileName().strip();
		return String.format("%s:%d", name, key.getStartLine());
	}

	protected static @NonNull String truncateSymbol(@NonNull ReferencedSymbol function, int threshold) {
		return truncateSymbol(function.symbol.name, threshold);
	}

	/**
	 * Prefers a full unmangled name that fits, then a full mangled name that fits, then the
	 * shorter one truncated. With threshold 10, an unmangled length of 25 and a mangled length of
	 * 15, uN is 15 and mN is 5. The mangled name is therefore cut to its first 5 characters, then
	 * "...", then its last 5. When both names are blank the result is "<blank>".
	 */
	protected static @NonNull String truncateSymbol(@NonNull SymbolName name, int threshold) {
		assert threshold > 1;
		String unmangledName = NullChecking.neverNullOr(name.unmangledName, "").strip();
		String mangledName = NullChecking.neverNullOr(name.mangledName, "").strip();
		int uN = unmangledName.length() - threshold;
		int mN = mangledName.length() - threshold;
		if (!unmangledName.isBlank() && uN <= 0) {
			return unmangledName;
		}
		if (!mangledName.isBlank() && mN <= 0) {
			return mangledName;
		}
		// For an odd threshold the tail gets the extra character, e.g. 11 keeps 5 leading and 6
		// trailing characters.
		int half = threshold / 2;
		int otherHalf = threshold - half;
		// If both names are present, pick the shortest.
		if (!unmangledName.isBlank() && (uN < mN || mangledName.isBlank())) {
			return unmangledName.substring(0, half) + "..." + unmangledName.substring(unmangledName.length() - otherHalf); //$NON-NLS-1$
		}
		if (!mangledName.isBlank()) {
			return mangledName.substring(0, half) + "..." + mangledName.substring(mangledName.length() - otherHalf); //$NON-NLS-1$
		}
		return "<blank>"; //$NON-NLS-1$
	}

	protected static <T, V extends Number & Comparable<V>> Entry<@NonNull T, @NonNull V> @NonNull [] sortByRank(
			@NonNull Map<@NonNull T, @NonNull V> values, @NonNull Predicate<@NonNull T> filter,
			@NonNull Comparator<@NonNull T> comparator) {
		// Entries with a value of zero or less, or whose key the filter rejects, are dropped.
		Entry<@NonNull T, @NonNull V> @NonNull [] entries = values.entrySet().stream()
				.filter(e -> e.getValue().doubleValue() > 0 && filter.test(e.getKey())).toArray(Entry[]::new);
		Arrays.sort(entries, (a, b) -> {
			// Negated so higher values rank first; equal values are ordered by the key comparator.
			int result = -a.getValue().compareTo(b.getValue());
			if (result == 0) {
				result = comparator.compare(a.getKey(), b.getKey());
			}
			return result;
		});
		return entries;
	}

	/**
	 * The predicate reports whether it added an item; entries it rejects do not use up one of the
	 * MAX_ITEMS slots.
	 */
	protected static <T, V extends Number> void populateMenu(Entry<@NonNull T, @NonNull V> @NonNull [] entries,
			@NonNull Predicate<Entry<@NonNull T, @NonNull V>> consumer) {
		int nItems = 0;
		for (Entry<T, V> entry : entries) {
			if (nItems >= MAX_ITEMS) {
				break;
			}
			if (consumer.test(entry)) {
				nItems++;
			}
		}
	}

	@Override
	public void cleanup(ContextMenu cm) {
	}
	
	@Override
	public int getPriority() {
		return 0;
	}
}
