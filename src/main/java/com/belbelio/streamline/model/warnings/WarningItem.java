/*
 * Holds one warning as a type, a severity, a title and a description, and moves it to and from one
 * XML element. The category and severity attributes store the enums' numeric id() values. The
 * XMLParser constructor and save use the same four attribute names, so an item written by save
 * reads back with the same constants and text.
 */
package com.belbelio.streamline.model.warnings;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;

import java.io.IOException;

/**
 * Warning item.
 * 
 */
public class WarningItem {

	private static final String TAG_WARNING = "warning"; //$NON-NLS-1$
	private static final String ATTR_CATEGORY_ID = "category_id"; //$NON-NLS-1$
	private static final String ATTR_SEVERITY = "severity"; //$NON-NLS-1$
	private static final String ATTR_TITLE = "title"; //$NON-NLS-1$
	private static final String ATTR_DESCRIPTION = "description"; //$NON-NLS-1$

	public WarningType type;
	public WarningSeverity severity;
	public String title;
	public String description;

	public WarningItem(WarningType _type, WarningSeverity _severity, String _title, String _description) {
		type = _type;
		severity = _severity;
		title = _title;
		description = _description;
	}

	/**
	 * As the four-argument form, with a detail (such as the item the warning is about) added after
	 * the description.
	 */
	public WarningItem(WarningType _type, WarningSeverity _severity, String _title, String _description, String _detail) {
		this(_type, _severity, _title, _description + " " + _detail); //$NON-NLS-1$
	}

	/**
	 * Each enum constant is found by a linear scan for a matching id(). An id with no matching
	 * constant leaves the field null. If the 0 default given here is used, it selects
	 * INCOMPATIBLE_CHART and LOW.
	 */
	public WarningItem(XMLParser xml) {
		int type_id = xml.getIntegerAttribute(ATTR_CATEGORY_ID, 0);

		for (WarningType t : WarningType.values()) {
			if (t.id() == type_id) {
				type = t;
				break;
			}
		}

		int severity_id = xml.getIntegerAttribute(ATTR_SEVERITY, 0);

		for (WarningSeverity s : WarningSeverity.values()) {
			if (s.id() == severity_id) {
				severity = s;
				break;
			}
		}

		title = xml.getAttribute(ATTR_TITLE, null);
		description = xml.getAttribute(ATTR_DESCRIPTION, null);
	}

	public WarningType getType() {
		return type;
	}

	public WarningSeverity getSeverity() {
		return severity;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Writes ids rather than constant names, so renumbering an id() changes how files saved
	 * earlier are read.
	 */
	public void save(XMLGenerator xml) throws IOException {
		xml.startEmptyTag(TAG_WARNING);
		xml.addAttribute(ATTR_CATEGORY_ID, type.id());
		xml.addAttribute(ATTR_SEVERITY, severity.id());
		xml.addAttribute(ATTR_TITLE, title);
		xml.addAttribute(ATTR_DESCRIPTION, description);
	}

}
