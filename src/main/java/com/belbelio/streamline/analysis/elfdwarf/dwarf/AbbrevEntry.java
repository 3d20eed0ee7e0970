/*
 * Holds one abbreviation: its tag, plus attribute and form codes in two lists that add keeps
 * index-aligned.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import gnu.trove.TIntArrayList;

/**
 * DWARF2/3/4 Description of abbreviations entry
 */
class AbbrevEntry {
	int mTag;
	TIntArrayList mAttr;
	TIntArrayList mForm;

	AbbrevEntry() {
		mTag = 0;
		mAttr = new TIntArrayList();
		mForm = new TIntArrayList();
	}

	void add(int attr, int form) {
		mAttr.add(attr);
		mForm.add(form);
	}

}
