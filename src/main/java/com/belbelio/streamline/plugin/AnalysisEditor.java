/*
 * Multi-page Eclipse editor that shows one loaded analysis. It opens with only a loader tab; when
 * setAnalysis receives the analysis, it appends each tab whose EditorTabID.okToAdd accepts this
 * editor, drops the loader and notifies the lazy listeners. mPageOrder mirrors the folder's page
 * indices, so every index-to-tab lookup goes through it, and tabs other than the loader get their
 * control only when pageChange first shows them. Page switches can be vetoed by listeners, and the
 * shown page's action map and selection provider are installed on the editor site. dispose
 * releases the gatekeeper and closes the analysis.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.eclipse.toolkit.widget.AlternateFocus;
import com.belbelio.eclipse.toolkit.widget.BusyTabHelper;
import com.belbelio.eclipse.toolkit.widget.SettableTitleImage;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.EditorTab;
import com.belbelio.streamline.editortabs.IUpdateOnDisplayTab;
import com.belbelio.streamline.editortabs.InstructionCountersViewModel;
import com.belbelio.streamline.editortabs.LoaderTab;
import com.belbelio.streamline.editortabs.timeline.TimelineTab;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.gatekeeper.Gatekeeper;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.views.outline.StreamlineOutlinePage;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class AnalysisEditor extends MultiPageEditorPart implements AlternateFocus, SettableTitleImage
{
    public static final String ID = "com.belbelio.streamline.editor.apd"; //$NON-NLS-1$

    public static final int ID_UI_SHOW_BUSY = 0;
    public static final int ID_UI_SET_ANALYSIS = 1;

    /**
     * Acquired in init from the state file's 64-bit flag, and released and nulled in dispose.
     */
    private Gatekeeper mGatekeeper;
    private Analysis mAnalysis;
    /**
     * Told about the analysis once setAnalysis has built the tabs; every access synchronizes on
     * the list itself.
     */
    private ArrayList<LazyAnalysisListener> mLazyAnalysisListeners = new ArrayList<LazyAnalysisListener>();
    private ArrayList<VetoablePageChangeListener> mVetoablePageChangeListeners = new ArrayList<VetoablePageChangeListener>();
    /**
     * True only while pageChange reverts a vetoed switch, so that the reverting setActivePage call
     * is not put to the listeners again.
     */
    private boolean mAllowPageChangeUnconditionally = false;
    /**
     * Index of the page that pageChange last accepted; it stays -1 until the first page is shown,
     * which skips the veto check for that first switch.
     */
    private int mLastPage = -1;
    private BusyTabHelper mBusyHelper;
    private boolean mDisposed;
    private InstructionCountersViewModel mInstructionCountersViewModel;

    /**
     * Tab ids in folder page order, kept in step by addPage and by setAnalysis' removal of the
     * loader, so page i of the folder is always mPageOrder.get(i).
     */
    private ArrayList<EditorTabID> mPageOrder = new ArrayList<EditorTabID>();

    /**
     * Searches the active window's page for an open editor of this type whose input path equals
     * the parent of the analysis' report directory. For example, a report directory a/b.apd/report
     * matches an editor whose input is a/b.apd. Editors not yet restored (getEditor(false) gives
     * null) are skipped, and a null analysis or no match gives null.
     */
    public static final AnalysisEditor locate( final Analysis analysis )
    {
        if ( analysis != null )
        {
            final String path1 = FilePath.getFullPath( analysis.getReportDirectory().getParentFile() );
            final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

            for ( IEditorReference ref : page.getEditorReferences() )
            {
                if ( ID.equals( ref.getId() ) )
                {
                    final AnalysisEditor editor = (AnalysisEditor)ref.getEditor( false );

                    if ( editor != null )
                    {
                        final String path2 = FilePath.getFullPath( new File( EditorInputUtils.getURI( editor.getEditorInput() ) ) );

                        if ( path1.equals( path2 ) )
                        {
                            return editor;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * returns without-extension input name
     */
    public static final String getInputName( final IEditorInput input )
    {
        String name = EditorInputUtils.getFileStore( input ).getName();

        // endsWith is case-sensitive, so "run.apd" becomes "run" while "run.APD" keeps its suffix.
        if ( name.endsWith( ".apd" ) ) //$NON-NLS-1$
        {
            // chop off the suffix
            name = name.substring( 0, name.length() - ".apd".length() ); //$NON-NLS-1$
        }

        return name;
    }

    public AnalysisEditor()
    {
        // showBusy forwards to this helper, which is built with the analysis file image and
        // disposed in dispose.
        mBusyHelper = new BusyTabHelper( this, StreamlinePlugin.getImage( "AnalysisFile.gif" ) ); //$NON-NLS-1$
    }

    /**
     * Public override of the inherited setter, so that callers holding this editor as a
     * SettableTitleImage can change the tab image.
     */
    public void setTitleImage( Image titleImage )
    {
        super.setTitleImage( titleImage );
    }

    /**
     * Wraps the input in an AnalysisInput, reads the state file in its report subfolder only to
     * decide which gatekeeper to acquire, then initializes the part with the wrapped input and
     * names it after the input without its suffix.
     */
    public void init( final IEditorSite site, final IEditorInput input ) throws PartInitException
    {
        final AnalysisInput analysisInput;

        try
        {
            analysisInput = new AnalysisInput( input );
        }
        catch ( CoreException exception )
        {
            // A failure to build the input becomes a PartInitException, so the editor does not
            // open.
            throw new PartInitException( null, exception );
        }

        // query the state file data directly to establish gatekeeper requirements
        StateFile stateFile = null;

        try
        {
            stateFile = StateFile.load( new File( new File( EditorInputUtils.getURI( analysisInput ) ), "report" ), new ProgressTracker() ); //$NON-NLS-1$
        }
        catch ( Exception e )
        {
        }

        // Any state file load failure is swallowed above, leaving stateFile null, so the
        // gatekeeper is then acquired as not 64-bit.
        mGatekeeper = Gatekeeper.acquire( ( stateFile != null ) && stateFile.is64Bit() );

        super.init( site, analysisInput );
        setPartName( getInputName( getEditorInput() ) );
        setTitleToolTip( getTitleToolTip() );
        // Sends the title change so the workbench shows the new part name and tooltip.
        firePropertyChange( PROP_TITLE );
    }

    public Gatekeeper getGatekeeper()
    {
        return mGatekeeper;
    }

    public Object getAdapter( final Class adapter )
    {
        // A new outline page is built for each request.
        if ( adapter == IContentOutlinePage.class )
        {
            return new StreamlineOutlinePage( this );
        }

        return super.getAdapter( adapter );
    }

    protected void createPages()
    {
        final Composite container = getContainer();

        if ( container instanceof CTabFolder )
        {
            ( (CTabFolder)container ).setTabPosition( SWT.TOP );
        }

        // Only the loader exists at first; the analysis tabs are added later by setAnalysis.
        addPage( EditorTabID.LOADER );
    }

    /**
     * Renames the tab only while the loader is the single page, so calls after setAnalysis have no
     * effect.
     */
    public void setLoadTitle( final String title )
    {
        if ( ( getPageCount() == 1 ) && ( getControl( 0 ) instanceof LoaderTab ) )
        {
            setPageText( 0, title );
        }
    }

    public Analysis getAnalysis()
    {
        return mAnalysis;
    }

    /**
     * Returns false without effect once disposed. Appends every accepted tab after the loader,
     * then removes the loader at index 0 so each tab moves down one index: a loader at 0 with tabs
     * at 1 to 3 becomes tabs at 0 to 2. Listeners are called with a snapshot array, so one may
     * remove itself during analysisReady.
     */
    public boolean setAnalysis( final Analysis analysis )
    {
        if ( mDisposed == false )
        {
            mAnalysis = analysis;

            for ( EditorTabID pageID : EditorTabID.values() )
            {
                if ( pageID.okToAdd( this ) )
                {
                    addPage( pageID );
                }
            }

            // mPageOrder and the folder must lose the same entry; removing from only one would
            // pair every folder index with the wrong tab id.
            mPageOrder.remove( 0 );
            removePage( 0 );
            getContainer().layout( true, true );

            // snapshot the listeners
            final LazyAnalysisListener[] readyListeners;

            synchronized ( mLazyAnalysisListeners )
            {
                readyListeners = mLazyAnalysisListeners.toArray( new LazyAnalysisListener[mLazyAnalysisListeners.size()] );
            }

            for ( LazyAnalysisListener listener : readyListeners )
            {
                listener.analysisReady( analysis );
            }

            return true;
        }

        return false;
    }

    /**
     * The view model of the instruction counter sources, shared by the tabs of this editor. Made on
     * first request from the analysis' instruction counter model.
     */
    public InstructionCountersViewModel requireInstructionCountersViewModel()
    {
        // mAnalysis is null until setAnalysis runs, so this must not be called before then; later
        // calls return the same model.
        if ( mInstructionCountersViewModel == null )
        {
            mInstructionCountersViewModel = new InstructionCountersViewModel( mAnalysis.getInstructionCounterModel() );
        }

        return mInstructionCountersViewModel;
    }

    /**
     * The content of the timeline tab, or null while that tab is absent or not built yet.
     */
    public BaseTimelineContent getBaseTimelineContent()
    {
        final int pageIndex = getPageIndex( EditorTabID.TIMELINE );
        final Control control = ( pageIndex != -1 ) ? getControl( pageIndex ) : null;

        return ( control instanceof TimelineTab ) ? ( (TimelineTab)control ).getBaseTimelineContent() : null;
    }

    public void addLazyAnalysisListener( final LazyAnalysisListener listener )
    {
        synchronized ( mLazyAnalysisListeners )
        {
            mLazyAnalysisListeners.add( listener );
        }
    }

    public void removeLazyAnalysisListener( final LazyAnalysisListener listener )
    {
        synchronized ( mLazyAnalysisListeners )
        {
            mLazyAnalysisListeners.remove( listener );
        }
    }

    /**
     * With the unconditional flag set, every change is allowed; otherwise the first listener that
     * returns false vetoes it and the rest are not asked.
     */
    private boolean isPageChangeAllowed( final EditorTabID currentPageID, final EditorTabID newPageID )
    {
        if ( mAllowPageChangeUnconditionally == false )
        {
            // snapshot the listeners
            final VetoablePageChangeListener[] readyListeners;

            synchronized ( mVetoablePageChangeListeners )
            {
                readyListeners = mVetoablePageChangeListeners.toArray( new VetoablePageChangeListener[mVetoablePageChangeListeners.size()] );
            }

            for ( VetoablePageChangeListener listener : readyListeners )
            {
                if ( listener.allowPageChange( currentPageID, newPageID ) == false )
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return true;
        }
    }

    public void addVetoablePageChangeListener( final VetoablePageChangeListener listener )
    {
        synchronized ( mVetoablePageChangeListeners )
        {
            mVetoablePageChangeListeners.add( listener );
        }
    }

    public void removeVetoablePageChangeListener( final VetoablePageChangeListener listener )
    {
        synchronized ( mVetoablePageChangeListeners )
        {
            mVetoablePageChangeListeners.remove( listener );
        }
    }

    /**
     * mPageOrder is appended before the folder page, so the new id sits at the index the folder
     * returns. Only the loader gets a control now; other pages start with a null control that
     * pageChange builds on first display.
     */
    private void addPage( final EditorTabID page )
    {
        mPageOrder.add( page );

        final int pageIndex = addPage( ( page == EditorTabID.LOADER ) ? page.createControl( this ) : null );

        setPageText( pageIndex, page.toString() );
        setPageImage( pageIndex, page.getImage() );
    }

    /**
     * Public override of the inherited accessor, so tabs such as EditorTab can use the container
     * as their parent.
     */
    public Composite getContainer()
    {
        return super.getContainer();
    }

    public Control getControl( final int pageIndex )
    {
        return super.getControl( pageIndex );
    }

    /**
     * Out-of-range indexes are ignored. A vetoed switch reverts to the last page and returns
     * before the new page is built or counted. An allowed switch builds the control on first
     * visit, lets the superclass activate it, notifies tabs that update on display, installs
     * actions and selection, records the index and adds one to the tab's usage count.
     */
    protected void pageChange( final int newPageIndex )
    {
        if ( ( newPageIndex < 0 ) || ( newPageIndex >= mPageOrder.size() ) )
        {
            return;
        }

        if ( mLastPage != -1 )
        {
            // The veto check needs a previous page, so it is skipped for the very first page
            // shown.
            if ( isPageChangeAllowed( mPageOrder.get( mLastPage ), mPageOrder.get( newPageIndex ) ) == false )
            {
                // The flag lets the revert through isPageChangeAllowed and is cleared right after,
                // so later user switches are checked again.
                mAllowPageChangeUnconditionally = true;
                setActivePage( mPageOrder.get( mLastPage ) );
                mAllowPageChangeUnconditionally = false;
                return;
            }
        }

        Control control = getControl( newPageIndex );

        if ( control == null )
        {
            // Lazy creation: the control is built and stored before super.pageChange, so the
            // superclass activates the new control and not a null page.
            control = mPageOrder.get( newPageIndex ).createControl( this );
            setControl( newPageIndex, control );
        }

        super.pageChange( newPageIndex );

        // Called after super.pageChange, so the tab is already the active page when it updates.
        if ( control instanceof IUpdateOnDisplayTab )
        {
            ( (IUpdateOnDisplayTab)control ).onTabDisplayed();
        }

        adjustActionsAndSelectionProvider( control, getSelectionProvider( newPageIndex ) );
        // Recorded only after a successful switch; a vetoed switch keeps the previous index.
        mLastPage = newPageIndex;
        AnalyticsCollector.addToCount( "streamline", mPageOrder.get( newPageIndex ).getAnalyticsKey(), 1L );
    }

    /**
     * Clears every global handler before installing the new tab's action map, so handlers from the
     * previous tab do not stay active; controls that are not EditorTab leave the bars empty. The
     * site's selection provider is replaced too, with null when the page offers none.
     */
    private void adjustActionsAndSelectionProvider( final Control control, final ISelectionProvider selectionProvider )
    {
        final IActionBars bars = getEditorSite().getActionBars();

        if ( bars != null )
        {
            bars.clearGlobalActionHandlers();

            if ( control instanceof EditorTab )
            {
                final EditorTab editorPage = (EditorTab)control;

                for ( Map.Entry<String, IAction> entry : editorPage.getActionMap().entrySet() )
                {
                    bars.setGlobalActionHandler( entry.getKey(), entry.getValue() );
                }
            }

            bars.updateActionBars();
        }

        getSite().setSelectionProvider( selectionProvider );
    }

    /**
     * Saving is not offered: Save As is refused and both save methods do nothing.
     */
    public boolean isSaveAsAllowed()
    {
        return false;
    }

    public void doSave( final IProgressMonitor monitor )
    {
    }

    public void doSaveAs()
    {
    }

    public ISelectionProvider getCurrentSelectionProvider()
    {
        final int pageIndex = getActivePage();
        return ( pageIndex > -1 ) ? getSelectionProvider( pageIndex ) : null;
    }

    /**
     * Prefers the control itself when it is a selection provider, then the EditorTab's provider;
     * pages whose control is null or of another type give null.
     */
    private ISelectionProvider getSelectionProvider( final int pageIndex )
    {
        final Control control = getControl( pageIndex );

        if ( control instanceof ISelectionProvider )
        {
            return (ISelectionProvider)control;
        }
        else
        {
            if ( control instanceof EditorTab )
            {
                return ( (EditorTab)control ).getSelectionProvider();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * The active page's control is the alternate focus parent; null when no page is active.
     */
    public Composite getAlternateFocusParent()
    {
        final int pageIndex = getActivePage();
        return ( pageIndex > -1 ) ? (Composite)getControl( pageIndex ) : null;
    }

    /**
     * Linear search of mPageOrder; -1 when the tab was never added.
     */
    public int getPageIndex( final EditorTabID editorPageID )
    {
        final int pageCount = mPageOrder.size();

        for ( int i = 0; i < pageCount; i++ )
        {
            if ( mPageOrder.get( i ) == editorPageID )
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Switches only when the requested tab is not already active and exists; setActivePage(int)
     * then passes through pageChange, including its veto check.
     */
    public void setActivePage( final EditorTabID editorID )
    {
        if ( mPageOrder.get( getActivePage() ) != editorID )
        {
            final int pageIndex = getPageIndex( editorID );

            if ( pageIndex != -1 )
            {
                setActivePage( pageIndex );
            }
        }
    }

    /**
     * The selection goes to whichever page is active after the switch, so if a listener vetoed the
     * change it lands on the page that stayed active.
     */
    public void select( final EditorTabID pageID, final ISelection selection )
    {
        setActivePage( pageID );
        final ISelectionProvider provider = getCurrentSelectionProvider();

        if ( provider != null )
        {
            provider.setSelection( selection );
        }
    }

    /**
     * Reinstalls the active page's actions and selection provider each time the editor takes
     * focus; skipped while that page's control has not been built.
     */
    public void setFocus()
    {
        super.setFocus();
        final int activePage = getActivePage();

        final Control control = getControl( activePage );

        if ( control != null )
        {
            adjustActionsAndSelectionProvider( control, getSelectionProvider( activePage ) );
        }
    }

    /**
     * mDisposed makes the cleanup run once and makes later setAnalysis calls return false, while
     * super.dispose runs on every call. A failure to close the analysis is logged as a warning and
     * does not stop disposal.
     */
    public void dispose()
    {
        if ( mDisposed == false )
        {
            mGatekeeper.release();
            mGatekeeper = null;

            mBusyHelper.dispose();

            if ( mInstructionCountersViewModel != null )
            {
                mInstructionCountersViewModel.dispose();
            }

            // The editor owns the analysis it took from the loader.
            if ( mAnalysis != null )
            {
                try
                {
                    mAnalysis.close();
                }
                catch ( Exception exception )
                {
                    StreamlinePlugin.warning( exception );
                }
            }

            mDisposed = true;
        }

        super.dispose();
    }

    public void showBusy( final boolean busy )
    {
        mBusyHelper.showBusy( busy );
    }
}
