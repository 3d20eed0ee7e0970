/*
 * Abstract base for the analysis editor's tabs: a composite laid out as a toolbar canvas, an
 * optional separator and the subclass's content. The constructor builds the toolbar scene, asks
 * the subclass for its content and toolbar items, then registers as an analysis listener; the
 * short constructor also listens for warnings to keep a warning badge in step. The dispose
 * listener removes the listeners once, and the action map is built on first request for the editor
 * to install as global handlers.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.editortabs.report.warnings.WarningBadgeToolbarItem;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisListener;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.model.SourceFile;
import com.belbelio.streamline.model.warnings.WarningListener;
import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViDirector;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public abstract class EditorTab extends Composite implements AnalysisProvider, AnalysisListener, DisposeListener, WarningListener
{
    private AnalysisEditor mEditor;
    private HashMap<String, IAction> mActionMap;
    private ViCanvas mToolbarCanvas;
    private EditorToolbarScene mToolbarScene;
    private WarningBadgeToolbarItem mWarningBadge;

    /**
     * Turns on help and badges, and is the only constructor that subscribes to warnings; the call
     * to warningsUpdated shows a badge for warnings already present.
     */
    protected EditorTab( final AnalysisEditor editor, final Object... args )
    {
        this( editor, true, true, args );
        getAnalysis().getWarnings().addListener( this );
        warningsUpdated();
    }

    protected EditorTab( final AnalysisEditor editor, final boolean hasHelp, final boolean hasBadges, final Object... args )
    {
        // The editor's analysis must already be set, since the constructor reads it for the badge
        // info and listener registration.
        super( editor.getContainer(), SWT.NONE );

        mEditor = editor;

        GridLayoutFactory.fillDefaults().spacing( 0, 0 ).applyTo( this );
        // The toolbar is added first, so it sits at the top of the single-column grid; event-based
        // sample info is passed only when badges are wanted.
        GridDataFactory.fillDefaults().grab( true, false ).indent( 0, 1 ).applyTo( createToolbarArea( this, hasHelp, hasBadges ? getEBSInfo() : null ) );

        if ( needDividerBelowToolbar() )
        {
            GridDataFactory.fillDefaults().grab( true, false ).applyTo( new Label( this, SWT.SEPARATOR | SWT.HORIZONTAL ) );
        }

        // These abstract calls run while this constructor is still executing, so subclass field
        // initializers have not run yet and the subclass can rely only on args and this class's
        // state.
        final Composite content = createContent( args );
        GridDataFactory.fillDefaults().grab( true, true ).applyTo( content );

        // The toolbar is filled only after the content exists.
        fillToolbar( mToolbarScene.getToolbar() );
        addDisposeListener( this );
        getAnalysis().addListener( this );
        PlatformUI.getWorkbench().getHelpSystem().setHelp( this, getHelpID() );
    }

    private Composite createToolbarArea( final Composite parent, final boolean hasHelp, final EventBasedSampleInfo ebsInfo )
    {
        final ViDirector director = ViDirector.getInstance();

        mToolbarCanvas = new ViCanvas( parent, -1, 45, false );
        // The teaser tab never gets the sample info, and the gatekeeper's community license flag
        // goes to the scene.
        mToolbarScene = new EditorToolbarScene( new ViRect(), mToolbarCanvas, hasHelp,
                getEditorTabID() == EditorTabID.FULL_EDITION_TEASER ? null : ebsInfo,
                getEditor().getGatekeeper().hasCommunityEditionLicense() );

        director.loadSceneIntoCanvas( mToolbarScene, mToolbarCanvas, false );

        GridDataFactory.fillDefaults().grab( true, true ).applyTo( mToolbarCanvas );

        return mToolbarCanvas;
    }

    protected abstract EditorTabID getEditorTabID();

    protected boolean needDividerBelowToolbar()
    {
        return true;
    }

    /**
     * mEditor doubles as the done flag: it is nulled last, so a second dispose event skips the
     * cleanup, and getAnalysis still works while the listeners are removed.
     */
    public void widgetDisposed( final DisposeEvent event )
    {
        if ( mEditor != null )
        {
            if ( mToolbarCanvas != null )
            {
                mToolbarCanvas.dispose();
                mToolbarCanvas = null;
            }

            getAnalysis().removeListener( this );
            getAnalysis().getWarnings().removeListener( this );

            // this tells us not to clean up again
            mEditor = null;
        }
    }

    public final AnalysisEditor getEditor()
    {
        return mEditor;
    }

    public final Analysis getAnalysis()
    {
        return mEditor.getAnalysis();
    }

    public abstract ISelectionProvider getSelectionProvider();

    protected abstract String getHelpID();

    protected abstract Composite createContent( Object... args );

    protected abstract void fillToolbar( ViToolbar toolbar );

    /**
     * Built by initActionMap on the first call and returned as the same map afterwards; the editor
     * reads it each time this tab is shown or focused.
     */
    public final HashMap<String, IAction> getActionMap()
    {
        if ( mActionMap == null )
        {
            mActionMap = new HashMap<String, IAction>();
            initActionMap( mActionMap );
        }

        return mActionMap;
    }

    protected abstract void initActionMap( HashMap<String, IAction> map );

    public void sourceFilePathChanged( SourceFile[] files )
    {
    }

    protected EventBasedSampleInfo getEBSInfo()
    {
        return getAnalysis().getEventBasedSampleInfo();
    }

    public ViToolbar getToolbar()
    {
        return mToolbarScene.getToolbar();
    }

    @Override
    public void warningsUpdated()
    {
        int warningsCount = getAnalysis().getWarnings().getWarningItems().size();
        if ( mWarningBadge != null )
        {
            if ( warningsCount == 0 )
            {
                getToolbar().removeItem( mWarningBadge );
                mWarningBadge = null;
            }
        }
        else
        {
            if ( warningsCount > 0 )
            {
                mWarningBadge = new WarningBadgeToolbarItem( getAnalysis(), getEditorTabID() );
                getToolbar().addItem( mWarningBadge, 0 );
            }
        }

        getToolbar().getScene().redraw();
    }
}
