/*
 * Defines the editor's tabs as enum constants, each building its own control, icon, selection
 * iterable and analytics key. Two gating predicates decide which tabs appear. okToAdd defaults to
 * true; CALL_PATH, CODE, CALL_GRAPH, STACK and LOG require a full license, FULL_EDITION_TEASER
 * requires a community edition license, WARNINGS requires a warnings file, and LOADER always
 * returns false. okToShowWhileProcessing defaults to false and returns true for TIMELINE, STACK,
 * LOG, FULL_EDITION_TEASER, WARNINGS and LOADER. Display text comes from EditorTabID_LS through
 * toString, while name() stays locale-independent.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.LoaderTab;
import com.belbelio.streamline.editortabs.callgraph.CallGraphTab;
import com.belbelio.streamline.editortabs.callpath.CallPathTab;
import com.belbelio.streamline.editortabs.code.CodeTab;
import com.belbelio.streamline.editortabs.function.FunctionTab;
import com.belbelio.streamline.editortabs.html.FullEditionTeaserTab;
import com.belbelio.streamline.editortabs.html.WarningsTab;
import com.belbelio.streamline.editortabs.log.LogEntryTab;
import com.belbelio.streamline.editortabs.stack.StackTab;
import com.belbelio.streamline.editortabs.timeline.TimelineTab;
import com.belbelio.streamline.model.iterable.CallPathSelectionIterator;
import com.belbelio.streamline.model.iterable.FunctionSelectionIterator;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public enum EditorTabID {
	/**
	 * TIMELINE has no okToAdd override, so it is added whatever the license, and it stays usable
	 * while processing.
	 */
	TIMELINE {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new TimelineTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("Timeline.gif"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			// TIMELINE and CALL_PATH wrap the selection in a CallPathSelectionIterator; FUNCTIONS,
			// CODE, CALL_GRAPH and STACK use a FunctionSelectionIterator instead.
			return new CallPathSelectionIterator(selection);
		}

		@Override
		public boolean okToShowWhileProcessing() {
			return true;
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_timeline"; //$NON-NLS-1$
		}
	},
	CALL_PATH {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			// CALL_PATH and FUNCTIONS are the only tabs also handed the editor's base timeline
			// content; the others receive just the editor.
			return new CallPathTab(analysisEditor, analysisEditor.getBaseTimelineContent());
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("CallChain.gif"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new CallPathSelectionIterator(selection);
		}

		@Override
		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			// Asks the editor's gatekeeper on each call, so the answer follows the license state
			// at the moment tabs are added.
			return analysisEditor.getGatekeeper().hasFullLicense();
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_call_path"; //$NON-NLS-1$
		}
	},
	/**
	 * FUNCTIONS keeps both defaults, so it is always added but not offered while processing.
	 */
	FUNCTIONS {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new FunctionTab(analysisEditor, analysisEditor.getBaseTimelineContent());
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("Functions.png"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new FunctionSelectionIterator(selection);
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_function"; //$NON-NLS-1$
		}
	},
	CODE {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new CodeTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("CodeView.gif"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new FunctionSelectionIterator(selection);
		}

		@Override
		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			return analysisEditor.getGatekeeper().hasFullLicense();
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_code"; //$NON-NLS-1$
		}
	},
	CALL_GRAPH {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new CallGraphTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("CallGraph.png"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new FunctionSelectionIterator(selection);
		}

		@Override
		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			return analysisEditor.getGatekeeper().hasFullLicense();
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_call_graph"; //$NON-NLS-1$
		}
	},
	STACK {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new StackTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("Stack.gif"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new FunctionSelectionIterator(selection);
		}

		@Override
		public boolean okToShowWhileProcessing() {
			return true;
		}

		@Override
		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			return analysisEditor.getGatekeeper().hasFullLicense();
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_stack"; //$NON-NLS-1$
		}
	},
	LOG {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new LogEntryTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("Log.gif"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			// A fresh empty list per call, so iterating the LOG tab's selection yields nothing
			// whatever is selected.
			return new ArrayList<>();
		}

		@Override
		public boolean okToShowWhileProcessing() {
			return true;
		}

		@Override
		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			return analysisEditor.getGatekeeper().hasFullLicense();
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_log"; //$NON-NLS-1$
		}
	},
	/**
	 * Unlike the licensed tabs, this one is gated on the community edition license rather than the
	 * full license.
	 */
	FULL_EDITION_TEASER {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new FullEditionTeaserTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("StreamlineLogo16.png"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new ArrayList<>();
		}

		@Override
		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			// Only show full teaser when you have a community edition license
			return analysisEditor.getGatekeeper().hasCommunityEditionLicense();
		}

		@Override
		public boolean okToShowWhileProcessing() {
			return true;
		}

		@Override

		public String getAnalyticsKey() {
			return "tab_teaser"; //$NON-NLS-1$
		}

	},
	WARNINGS {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new WarningsTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("Warning.png"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new ArrayList<>();
		}

		@Override
		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			// Only show the warnings tab when the analysis has a warnings file
			final File warningsFile = WarningsTab.getWarningsFile(analysisEditor.getAnalysis());
			// The file's existence is checked on each call rather than cached, so the result
			// depends on when okToAdd is evaluated.
			return warningsFile.exists();
		}

		@Override
		public boolean okToShowWhileProcessing() {
			return true;
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_warnings"; //$NON-NLS-1$
		}
	},
	LOADER {
		@Override
		public Control createControl(final AnalysisEditor analysisEditor) {
			return new LoaderTab(analysisEditor);
		}

		@Override
		public Image getImage() {
			return StreamlinePlugin.getImage("Heartbeat.png"); //$NON-NLS-1$
		}

		@Override
		public Iterable<?> getIterable(final ISelection selection) {
			return new ArrayList<>();
		}

		@Override

		public boolean okToAdd(final AnalysisEditor analysisEditor) {
			// Hard-coded false, so any caller that adds tabs only when okToAdd is true never adds
			// LOADER.
			return false;
		}

		@Override
		public boolean okToShowWhileProcessing() {
			return true;
		}

		@Override
		public String getAnalyticsKey() {
			return "tab_loader"; //$NON-NLS-1$
		}
	};

	@Override
	public String toString() {
		// Overridden so that printing or displaying a constant gives its localized label; code
		// needing a stable identifier should use name() or getAnalyticsKey().
		return EditorTabID_LS.toString(this);
	}

	/**
	 * Each call constructs a new control for the given editor.
	 */
	public abstract Control createControl(AnalysisEditor analysisEditor);

	public abstract Image getImage();

	/**
	 * Adapts a viewer selection into the items this tab cares about; the element type varies by
	 * constant.
	 */
	public abstract Iterable<?> getIterable(ISelection selection);

	/**
	 * Default for constants without an override: the tab is always eligible to be added.
	 */
	public boolean okToAdd(AnalysisEditor analysisEditor) {
		return true;
	}

	// If true, this view is still useful while in processing mode
	public boolean okToShowWhileProcessing() {
		return false;
	}

	/**
	 * Each constant returns a distinct fixed key beginning with "tab_".
	 */
	public abstract String getAnalyticsKey();
}
