/*
 * Keeps the warning items for one analysis input, together with the listeners told about changes
 * to them. The constructor passes itself and the input to WarningsXML.loadWarningsFile; after
 * that, addWarningItem and removeWarningItem change the list and call each registered
 * WarningListener when the list really changes. The nested enums give each warning type and
 * severity a fixed numeric id used for XML storage and a localized title taken from Warnings_LS.
 * They also carry display data, such as an icon index or the editor tabs a type applies to.
 * Readers filter the items by type or join them into a tooltip.
 */
package com.belbelio.streamline.model.warnings;

import com.belbelio.streamline.analysis.session.WarningsXML;
import com.belbelio.streamline.plugin.AnalysisInput;
import com.belbelio.streamline.plugin.EditorTabID;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * Collection of warnings that apply to a particular session.
 * 
 */
public class Warnings {

	/**
	 * Severity levels; id() is the value stored in the XML severity attribute and iconIndex()
	 * selects an icon position, and for each of the three constants the two are equal (0, 1, 2).
	 */
	public enum WarningSeverity {
		LOW {
			@Override
			public int id() {
				return 0;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_SEVERITY_LOW_TITLE;
			}

			@Override
			public int iconIndex() {
				return 0;
			}
		},
		MEDIUM {
			@Override
			public int id() {
				return 1;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_SEVERITY_MEDIUM_TITLE;
			}

			@Override
			public int iconIndex() {
				return 1;
			}
		},
		HIGH {
			@Override
			public int id() {
				return 2;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_SEVERITY_HIGH_TITLE;
			}

			@Override
			public int iconIndex() {
				return 2;
			}
		};

		/** The key that names this constant in exported reports, e.g. "gator_protocol". */
		public String getXmlKey() {
			// Lower-casing with Locale.ROOT keeps the key independent of the default locale, so
			// HIGH gives "high" on every system.
			return name().toLowerCase(java.util.Locale.ROOT);
		}

		/**
		 * Each constant shown overrides these defaults; only a constant that doesn't override them
		 * sees -1, null and 0, and WarningItem finds constants only by id().
		 */
		public int id() {
			return -1;
		}

		public String title() {
			return null;
		}

		public int iconIndex() {
			return 0;
		}
	}

	/**
	 * Warning categories whose id() values 0 through 16 are stored in the XML category attribute;
	 * they must stay unique, because WarningItem takes the first constant whose id matches.
	 */
	public enum WarningType {
		INCOMPATIBLE_CHART {
			@Override
			public int id() {
				return 0;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_TITLE_INCOMPATIBLE_CHART;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				// Returns a new array on each call, so a caller may change it without affecting
				// other callers; all seventeen types list the same seven tabs.
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		INCOMPATIBLE_SNIPPET {
			@Override
			public int id() {
				return 1;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_TITLE_INCOMPATIBLE_STICKY_SNIPPETS;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		POWER_CHART_CORRELATION {
			@Override
			public int id() {
				return 2;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_TITLE_POWER_CHART_CORRELATION;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		SESSION_PROCESSOR {
			@Override
			public int id() {
				return 3;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_SESSION_PROCESSOR;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		DEVELOPMENT {
			@Override
			public int id() {
				return 4;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_DEVELOPMENT;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {

				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		ENERGY_METER {
			@Override
			public int id() {
				return 5;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_ENERGY_METER;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		GATOR_PROTOCOL {
			@Override
			public int id() {
				return 6;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_GATOR_PROTOCOL;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		COMMUNITY_EDITION {
			@Override
			public int id() {
				return 7;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_COMMUNITY_EDITIION;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		ANNOTATE {
			@Override
			public int id() {
				return 8;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_ANNOTATE;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		DATABASE {
			@Override
			public int id() {
				return 9;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_DATABASE;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		THREADS {
			@Override
			public int id() {
				return 10;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_THREADS;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		ELF_DWARF {
			@Override
			public int id() {
				return 11;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_ELF_DWARF;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		LIVE {
			@Override
			public int id() {
				return 12;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_LIVE;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		COUNTER_CONFIGURATION {
			@Override
			public int id() {
				return 13;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_COUNTER_CONFIGURATION;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		CORRUPTION {
			@Override
			public int id() {
				return 14;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_CORRUPTION;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		MISC {
			@Override
			public int id() {
				return 15;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_MISC;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		},
		RETRIEVE_IMAGE {
			@Override
			public int id() {
				return 16;
			}

			@Override
			public String title() {
				return Warnings_LS.WARNING_TYPE_RETRIEVE_IMAGE;
			}

			@Override
			public Image icon() {
				return null;
			}

			@Override
			public EditorTabID[] editorTabIDs() {
				return new EditorTabID[] { EditorTabID.TIMELINE, EditorTabID.CALL_PATH, EditorTabID.FUNCTIONS,
					EditorTabID.CODE, EditorTabID.CALL_GRAPH, EditorTabID.STACK, EditorTabID.LOG };
			}
		};

		/** The key that names this constant in exported reports, e.g. "gator_protocol". */
		public String getXmlKey() {
			// As for severities, ELF_DWARF gives "elf_dwarf" whatever the default locale is.
			return name().toLowerCase(java.util.Locale.ROOT);
		}

		/**
		 * As with WarningSeverity, every constant overrides id(), title(), icon() and
		 * editorTabIDs(), so these defaults are reached only by a constant that doesn't.
		 */
		public int id() {
			return -1;
		}

		public String title() {
			return null;
		}

		public Image icon() {
			return null;
		}

		public EditorTabID[] editorTabIDs() {
			return null;
		}
	}

	/**
	 * Items in insertion order; duplicates are kept out by reference only, since WarningItem does
	 * not override equals.
	 */
	private ArrayList<WarningItem> mWarningItems = new ArrayList<WarningItem>();
	/**
	 * Registered listeners, each present at most once because addListener checks before adding.
	 */
	private ArrayList<WarningListener> mListeners = new ArrayList<WarningListener>();

	/**
	 * Field initializers run before this body, so both lists already exist while loadWarningsFile
	 * works with this object.
	 */
	public Warnings(AnalysisInput inputPath) {
		WarningsXML.loadWarningsFile(this, inputPath);
	}

	/**
	 * Add a new warning to the list.
	 * 
	 * @param item
	 *            warning item to add to the list
	 */
	public void addWarningItem(WarningItem item) {
		// contains() uses equals, which for WarningItem is identity: the same instance is ignored
		// the second time, but two separate items with equal fields are both kept, and listeners
		// hear only of a real addition.
		if (!mWarningItems.contains(item)) {
			mWarningItems.add(item);

			notifyListeners();
		}
	}

	/**
	 * Remove a warning item from the list.
	 * 
	 * @param item
	 *            warning item to remove from the list
	 */
	public void removeWarningItem(WarningItem item) {
		// Listeners are notified only when the item was present, so removing an unknown item
		// changes nothing and stays silent.
		if (mWarningItems.contains(item)) {
			mWarningItems.remove(item);

			notifyListeners();
		}
	}

	/**
	 * Builds a fresh list on each call, keeping insertion order; enum constants compare by ==, so
	 * an item whose type is null is returned only when null is passed.
	 */
	public ArrayList<WarningItem> warningItemsForType(WarningType type) {
		ArrayList<WarningItem> items = new ArrayList<WarningItem>();

		for (WarningItem item : mWarningItems) {
			if (item.type == type) {
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Notify listeners of update to the warnings collection.
	 */
	private void notifyListeners() {
		// Iterates the live listener list, so a listener must not add or remove listeners from
		// inside warningsUpdated().
		for (WarningListener listener : mListeners) {
			listener.warningsUpdated();
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it skip the duplicate check and
	 * the listener notification.
	 */
	public ArrayList<WarningItem> getWarningItems() {
		return mWarningItems;
	}

	/**
	 * Returns a tool tip to use to indicate warnings have occurred.
	 */
	public String getTooltip() {
		// Items are joined with a blank line between them, each as its title then its description
		// on the next line; for items (A, a) and (B, b) the result is "A\na\n\nB\nb", and an empty
		// list gives an empty string.
		StringBuilder sb = new StringBuilder();

		for (WarningItem item : mWarningItems) {
			// Testing the builder's length puts the separator between items and never before the
			// first one.
			if (sb.length() > 0) {
				sb.append("\n\n"); //$NON-NLS-1$
			}

			sb.append(item.title);
			sb.append("\n"); //$NON-NLS-1$
			sb.append(item.description);
		}

		return sb.toString();
	}

	public void addListener(WarningListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * Needs no check, because ArrayList.remove does nothing when the listener is absent and
	 * addListener keeps at most one copy.
	 */
	public void removeListener(WarningListener listener) {
		mListeners.remove(listener);
	}
}
