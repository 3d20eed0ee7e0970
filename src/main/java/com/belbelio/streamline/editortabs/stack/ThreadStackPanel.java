/*
 * Builds the stack tab's chart panel. During construction it reads the editor's analysis, resolves
 * each value in the call-path stack map to a CallPath, and keeps those with a positive stack size,
 * largest first. The top ten go to a ThreadStackChart scaled to the largest size. A click on a
 * CallPath bar filters the StackTab passed in, and the context menu gets chart items unchanged.
 */
package com.belbelio.streamline.editortabs.stack;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.CustomGroup;
import com.belbelio.eclipse.toolkit.widget.chart.BarChart;
import com.belbelio.eclipse.toolkit.widget.chart.BarChartClickHandler;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.CallPathsFile;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.StreamlineContextMenu;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ThreadStackPanel extends Composite implements BarChartClickHandler, AnalysisProvider
{
	private AnalysisEditor mEditor;
	private StackTab mMemoryTab;
	private BarChart mChart;

	public ThreadStackPanel(Composite parent, AnalysisEditor editor, StackTab memoryTab)
	{
		super(parent, SWT.NONE);
		mEditor = editor;
		mMemoryTab = memoryTab;

		GridLayoutFactory.fillDefaults().applyTo(this);

		CustomGroup group = new CustomGroup(this);
		Label title = new Label(group.getHeader(), SWT.LEFT);
		title.setForeground(Colors.getGroupTitle());
		title.setText(ThreadStackPanel_LS.TITLE);

		Composite panel = group.getPanel();
		GridLayoutFactory.fillDefaults().applyTo(panel);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(group);

		// largest stack size first
		TreeSet<CallPath> set = new TreeSet<CallPath>(new Comparator<CallPath>() {

			@Override
			public int compare(CallPath c1, CallPath c2)
			{
				long s1 = c1.getStackSize();
				long s2 = c2.getStackSize();
				if (s1 > s2)
				{
					return -1;
				}
				if (s1 < s2)
				{
					return 1;
				}
				// Equal sizes fall back to CallPath's own ordering, because a TreeSet treats a
				// compare result of 0 as a duplicate and would drop the second path.
				return c1.compareTo(c2);
			}
		});

		CallPathsFile callChainsFile = getAnalysis().getCallChainsFile();
		TIntIntHashMap callPathStack = callChainsFile.getCallPathStack();

		TIntIntIterator iterator = callPathStack.iterator();
		long max = 0;

		int i = callPathStack.size();
		// The iterator is advanced exactly size() times, since a Trove iterator must be advanced
		// before value() is read; each map value is the ID looked up in the links map.
		while (i-- > 0)
		{
			iterator.advance();
			CallPath link = callChainsFile.getCallChainLinksByID().get(iterator.value());

			int stackSize = link.getStackSize();
			if (stackSize > 0)
			{
				if (stackSize > max)
				{
					max = stackSize;
				}
				set.add(link);
			}
		}

		HashMap<CallPath, Long> data = new HashMap<CallPath, Long>();

		for (CallPath link : set)
		{
			// The check runs before each add, so the title switches to the TITLE_10 form only when
			// an eleventh path exists; with exactly ten paths the plain title stays.
			if (data.size() >= 10)
			{
				title.setText(MessageFormat.format(ThreadStackPanel_LS.TITLE_10, ThreadStackPanel_LS.TITLE));
				break;
			}

			data.put(link, (long) link.getStackSize());
		}

		// max is the largest positive size among all paths, which is also the first entry of the
		// sorted set; for example, sizes 40, 12 and 0 give max 40 and two bars.
		mChart = new ThreadStackChart(panel, data, max);
		mChart.setDrawBorder(false);
		mChart.setClickHandler(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mChart);
		StreamlineContextMenu.createStdContextMenu(mEditor, mChart, EditorTabID.STACK);
	}

	@Override
	public Analysis getAnalysis()
	{
		return mEditor.getAnalysis();
	}

	@Override
	public void handleBarChartClick(BarChart chart, Object item)
	{
		if (item instanceof CallPath)
		{
			mMemoryTab.filter((CallPath) item);
		}
	}

	@Override
	public Object resolveChartObjectToContextMenuObject(Object item)
	{
		return item;
	}
}
