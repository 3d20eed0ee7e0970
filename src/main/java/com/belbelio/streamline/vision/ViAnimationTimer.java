package com.belbelio.streamline.vision;

import com.belbelio.eclipse.toolkit.utility.task.UITask;

import java.util.ArrayList;

/**
 * Drives the animator proxies of a scene on the UI thread
 */
public class ViAnimationTimer implements Runnable
{
    protected ViScene 		mScene;
    protected ArrayList<ViAnimator> 	mProxies;
    protected ArrayList<ViAnimator>    mCompletedAnimators = new ArrayList<ViAnimator>();
    //Are we animating
    protected boolean 		mAnimating;
    private boolean		mDisposed;
    
    //Animation Duration
    private static final int 	DEFAULT_DURATION = 1000;    
    
    public ViAnimationTimer(ViScene scene)
	{
	    this.mScene = scene;
	}
 
    public final void dispose()
	{
	    mDisposed = true;
	}

    public boolean isAnimating()
    {
	return mAnimating;
    }
    
    public void animate()
	{
	    animate(DEFAULT_DURATION);
	}
    
    public final void animate(int duration)
    {	
	synchronized (this) {
	snapshotProxies();
	prepareProxies(duration);

	// The proxies are re-snapshotted and re-timed even while a cycle runs, so a second call
	// retimes the running cycle without scheduling another run.
	if (mAnimating || mDisposed)
	    return;
	mAnimating = true;
	}

	UITask.callOnUIThread(this);
    }
    
    private void snapshotProxies()
    {
	// Have to clone our proxies because they may be removed or added
	// on the UI thread and we don't have a lock for them (even if we did
	// that will probably block the UI thread at some point)
	mProxies = (ArrayList<ViAnimator>)mScene.getAnimatorProxies().clone();
    }
    
    private void prepareProxies(int duration)
    {
	for (ViAnimator proxy : mProxies) {
	    // force overrides any duration already pending on the proxy.
	    proxy.setDuration(duration, true);
	}
    }
    
    public void run() 
    {
	// After dispose, mAnimating stays true, so later animate calls return early.
	if (mDisposed)
	    return;
	
	updateViews();
    }
    
    public final void updateViews()
	{
	    long currentTime = System.currentTimeMillis();
	    boolean animationComplete;

	    boolean cycleDone;
	    synchronized (this) {
	    //call updateProperties() for all proxies in the list
	    for (int i = mProxies.size()-1; i >= 0; i--) {
		ViAnimator proxy = mProxies.get(i);

		if (proxy.isAnimatable()) {

		    animationComplete = proxy.updateProperties(currentTime);
		    if (animationComplete) {
			proxy.setAnimatable(false);

			mCompletedAnimators.add(proxy);
			mProxies.remove(proxy);
			mScene.removeAnimatorProxy(proxy);
		    }

		} else {
		    // A proxy with zero duration or a non-animatable view is dropped and reported complete
		    // without any update.
		    mCompletedAnimators.add(proxy);
		    mProxies.remove(proxy);
		    mScene.removeAnimatorProxy(proxy);
		}
	    }

	    /* Does the animation cycle continue */
	    cycleDone = mProxies.size() == 0;
	    if (cycleDone) {

		// Set the animation state now so that the animation completes
		// may start more animations
		mAnimating = false;
	    }
	    }
	    if (cycleDone) {
		mScene.animationCycleComplete();

	    } else if (!mDisposed) {

		//Kick off a more UI Task
		UITask.callOnUIThread(this);
	    }

	    //Now complete animations afterwards so we don't leave stale proxies around
	    forceRedraw();
	    // Completion runs after the redraw and after the lists are settled. notifyOfCompletion
	    // zeroes the duration, so the next non-forced setDuration takes effect.
	    for (ViAnimator proxy : mCompletedAnimators) {
		proxy.notifyOfCompletion();
	    }
	    mCompletedAnimators.clear();
	}

	protected void forceRedraw() {
	    mScene.forceRedraw();
	}
}
