/*
 * Wraps the generic keyboard lookup list for function rows. The superclass gets the rows, the
 * provider of their titles and images, and the name comparator, while this subclass only keeps the
 * analysis passed in.
 */
package com.belbelio.streamline.views.outline;

import com.belbelio.eclipse.toolkit.widget.list.KeyboardLookupList;
import com.belbelio.eclipse.toolkit.widget.list.KeyboardLookupListDataProvider;
import com.belbelio.streamline.editortabs.function.FunctionNameComparator;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

/**
 * Keyboard-searchable list of functions ordered by FunctionNameComparator.COMPARATOR. Through
 * AnalysisProvider it also exposes the analysis it was built from.
 */
public class FunctionList extends KeyboardLookupList<FunctionRowValue> implements AnalysisProvider
{
	/**
	 * Assigned only in the constructor and returned unchanged by getAnalysis.
	 */
	private Analysis mAnalysis;
	
	public FunctionList(Composite parent, Analysis analysis, ArrayList<FunctionRowValue> data, KeyboardLookupListDataProvider<FunctionRowValue> dataProvider)
	{
		// The comparator sets the row order, and the data provider supplies each row's title and
		// image.
		super(parent, data, dataProvider, FunctionNameComparator.COMPARATOR);
		mAnalysis = analysis;
	}
	
	public Analysis getAnalysis()
	{
		return mAnalysis;
	}
}
