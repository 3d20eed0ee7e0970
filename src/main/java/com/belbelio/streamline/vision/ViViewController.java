/*
 * Holds one view reference. The view-taking constructor also registers itself as that view's
 * controller, but setView does not.
 */
package com.belbelio.streamline.vision;

	/**
	 * A class which controls a ViView.
	 */
	public class ViViewController {
		protected ViView mView = null;
		
		public ViViewController() {}
		public ViViewController(ViView view) {
			mView = view;
			mView.setController(this);
		}
		
		public ViView view() { return mView; }
		public void setView(ViView view) {
			mView = view;
		}

	}
