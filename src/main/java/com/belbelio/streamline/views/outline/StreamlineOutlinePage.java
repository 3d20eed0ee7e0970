/*
 * Provides the content outline page of an analysis editor, whose content depends on the editor's
 * selected tab. Call graph, call path, code, function and stack tabs get a function list. A loader
 * tab, or any tab while the analysis is not yet available, gets a waiting label, and other tabs
 * get nothing. The page listens for tab changes and for the lazily arriving analysis, and rebuilds
 * its content by disposing the children of its composite and creating new ones. It registers
 * itself as the site's selection provider and forwards selection calls to the current function
 * list manager, re-adding remembered listeners to each new one.
 */
package com.belbelio.streamline.views.outline;

import com.belbelio.streamline.editortabs.callgraph.CallGraphTab;
import com.belbelio.streamline.editortabs.callpath.CallPathTab;
import com.belbelio.streamline.editortabs.code.CodeTab;
import com.belbelio.streamline.editortabs.function.FunctionTab;
import com.belbelio.streamline.editortabs.stack.StackTab;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.LazyAnalysisListener;
import com.belbelio.streamline.editortabs.LoaderTab;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Outline page for an analysis editor, listing functions while a function related tab is selected
 */
public class StreamlineOutlinePage extends Page implements IPageChangedListener, LazyAnalysisListener,
																  AnalysisProvider, IContentOutlinePage
{
	public StreamlineOutlinePage(AnalysisEditor editor)
	{
		mEditor = editor;
		
		// Computes mContentType before any control exists; createContent reads it later.
		getCurrentContentType();
		
		mEditor.addPageChangedListener(this);
		
		// The editor's analysis may not be available immediately, if it isn't, it'll come later
		if (getAnalysis() == null)
			mEditor.addLazyAnalysisListener(this);
	}
	
	/**
	 * Maps the selected tab to a content type and stores it in mContentType rather than returning
	 * it.
	 */
	private void getCurrentContentType()
	{
		Object obj = mEditor.getSelectedPage();
		
		if ((obj instanceof CallGraphTab) || (obj instanceof CallPathTab) ||
			(obj instanceof CodeTab) || (obj instanceof FunctionTab) ||
			(obj instanceof StackTab))
			mContentType = OutlineContentType.FUNCTIONS;
		else if (obj instanceof LoaderTab)
			mContentType = OutlineContentType.WAITING;
		else
			mContentType = OutlineContentType.NONE;
	}
	
	public Analysis getAnalysis()
	{
		return mEditor.getAnalysis();
	}

	@Override
    public void analysisReady(Analysis analysis)
    {
		// The listener is needed only once, so it is removed before the content is rebuilt with
		// the analysis now available.
		mEditor.removeLazyAnalysisListener(this);
		adjustContent();
    }
	
	private void adjustContent()
	{
		// Before createControl, or once the composite is disposed, there is nothing to rebuild;
		// createControl itself builds content from the current state.
		if (mContent == null || mContent.isDisposed())
			return;
		
		for (Control control : mContent.getChildren())
			control.dispose();
		
		createContent();
		
		// Flushes cached sizes and lays out all descendants, so the newly created controls get
		// their sizes.
		mContent.layout(true, true);
	}

	@Override
	public void init(IPageSite pageSite)
	{
		super.init(pageSite);
		
		// The page itself is the site's provider because the inner provider changes on each
		// rebuild.
		pageSite.setSelectionProvider(this);
	}

	@Override
	public void createControl(Composite parent)
	{
		mContent = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(mContent);
		
		createContent();
	}

	private void createContent()
	{
		// A missing analysis overrides the tab's type, so even a function tab shows the waiting
		// label until analysisReady.
		OutlineContentType type = (getAnalysis() == null) ? OutlineContentType.WAITING : mContentType;

		switch (type)
		{
		case NONE:
			mSelectionProvider = null;
			// With no content, focus goes to the empty composite.
			mPrimary = mContent;
			break;
		case WAITING:
			Label label = new Label(mContent, SWT.LEFT | SWT.WRAP);
			label.setText(StreamlineOutlinePage_LS.WAITING);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(label);
			
			mSelectionProvider = null;
			mPrimary = label;
			break;
		case FUNCTIONS:
			FunctionListManager flm = new FunctionListManager(getSite(), mContent, mEditor);
			mSelectionProvider = flm; 
			// Listeners added before this rebuild are attached to the new manager so they keep
			// receiving events.
			for (ISelectionChangedListener listener : mSelectionListeners)
				flm.addSelectionChangedListener(listener);
			mPrimary = flm.getControl();
			break;
		}
	}
	
	@Override
	public Control getControl()
	{
		return mContent;
	}

	@Override
	public void setFocus()
	{
		mPrimary.setFocus();
	}

	@Override
	public void dispose()
	{
		mEditor.removePageChangedListener(this);
		// Removing the lazy listener here covers the case where the analysis never arrived.
		mEditor.removeLazyAnalysisListener(this);
		super.dispose();
	}

	@Override
	public void pageChanged(PageChangedEvent event)
	{
		OutlineContentType prev = mContentType;
		getCurrentContentType();
		// Switching between two tabs of the same type keeps the existing content and its
		// selection.
		if (prev != mContentType)
			adjustContent();
	}
	
	@Override
    public void addSelectionChangedListener(ISelectionChangedListener listener)
    {
		// Kept so a rebuild can hand it to the new provider, and forwarded to the current provider
		// if there is one.
		if (!mSelectionListeners.contains(listener))
			mSelectionListeners.add(listener);
		if (mSelectionProvider != null)
			mSelectionProvider.addSelectionChangedListener(listener);
    }

	@Override
    public ISelection getSelection()
    {
		// With no function list shown, the selection is empty and setSelection does nothing.
		if (mSelectionProvider != null)
			return mSelectionProvider.getSelection();
		
		return StructuredSelection.EMPTY;
    }

	@Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
		mSelectionListeners.remove(listener);
		if (mSelectionProvider != null)
			mSelectionProvider.removeSelectionChangedListener(listener);
    }

	@Override
    public void setSelection(ISelection selection)
    {
		if (mSelectionProvider != null)
			mSelectionProvider.setSelection(selection);
    }

	private AnalysisEditor mEditor;
	private Composite mContent;
	private Control mPrimary;
	private OutlineContentType mContentType;
	private ISelectionProvider mSelectionProvider;
	private final List<ISelectionChangedListener> mSelectionListeners = new ArrayList<ISelectionChangedListener>();
}
