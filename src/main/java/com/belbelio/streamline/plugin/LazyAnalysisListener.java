package com.belbelio.streamline.plugin;

import com.belbelio.streamline.model.Analysis;

/**
 * Notified when an analysis becomes available.
 */
public interface LazyAnalysisListener {

	/**
	 * Called when the analysis is ready.
	 */
	void analysisReady(Analysis analysis);
}
