/*
 * Callbacks to repaint document rows and report invalidated documents.
 */
package com.belbelio.streamline.views.documents;

import java.util.List;

public interface DocumentScanListener {
	void redrawDocuments();
	void documentListUpdated(List<AnalysisDocument> invalidated);
}
