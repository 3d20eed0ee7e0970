/*
 * Loads visual annotation views on a background thread from a concurrent queue, then asks the SWT
 * display to redraw the scene. add wakes the thread; once the queue drains it waits, posting a
 * redraw before each wait if a load succeeded and no interrupt is set. interuptRedraw and
 * cancelInterupt bracket a reload, and stop ends the loop.
 */
package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.streamline.vision.ViSceneSWT;

import java.util.concurrent.ConcurrentLinkedQueue;

public class VisualAnnotationLoader implements Runnable {
	ViSceneSWT mScene;
	private boolean mStop = false;
	private boolean mShouldWait = false;
	boolean mHighPriority = false;
	
	volatile boolean mRedraw = false;
	volatile boolean mInterupted = false;
	
	private ConcurrentLinkedQueue<VisualAnnotationView> mQueue;
	
	public VisualAnnotationLoader(ViSceneSWT scene, boolean highPriority) {
		mScene = scene;
		mHighPriority = highPriority;
		
		mQueue = new ConcurrentLinkedQueue<VisualAnnotationView>();
	}
	
	public void stop() {
		mStop = true;
		mShouldWait = false;
		
		synchronized (this) {
			notifyAll();
		}
	}
	
	public void add(VisualAnnotationView view) {
		// Clears mRedraw so no redraw is posted until a new load succeeds.
		mRedraw = false;
		
		mQueue.add(view);
		
		synchronized (this) {
			mShouldWait = false;
			notifyAll();
		}
	}
	
	public void remove(VisualAnnotationView view) {
		// The view stays in the queue; only its forget is called.
		view.forget();
	}
	
	public void clearAll() {
		mRedraw = false;
		
		mQueue.clear();
	}
	
	public void interuptRedraw() {
		mRedraw = false;
		mInterupted = true;
	}
	
	public void cancelInterupt() {
		mInterupted = false;
	}

	@Override
	public void run() {
		try {
			while(!mStop) {
				synchronized (this) {
					while(mShouldWait) {
						try {
							if(mRedraw && !mInterupted) {
								redraw();
							}
							
							wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				
				load();
			}
			
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {}
	}
	
	private void load() {
		while(!mQueue.isEmpty()) {
			VisualAnnotationView v = mQueue.poll();
			if(v.shouldLoad()) {
				if(v.load()) {
					mRedraw = true;
				}
			}
		}
		
		checkForWork();
	}
	
	private void checkForWork() {
		synchronized (this) {
			if(mQueue.isEmpty() && !mStop) {
				mShouldWait = true;
			}
		}
	}
	
	private void redraw() {
		mScene.getCanvas().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Flags are checked again on the UI thread because an interrupt can arrive after
				// posting.
				if(mRedraw && !mInterupted) mScene.redraw();
			}
		});
	}
}
