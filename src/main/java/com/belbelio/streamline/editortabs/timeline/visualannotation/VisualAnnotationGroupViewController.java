/*
 * Lays out visual annotations on the timeline in fixed-width image batches, each spanning
 * IMAGE_WIDTH / mSlotWidth time slots (20 with the defaults). load walks a slot range and reads
 * annotations from the VisualAnnotationData cursor into per-batch view lists. It keeps those lists
 * in mAnnotationViews, parallel to mLoadedBatchIndexes, and queues each batch's first image on the
 * primary loader thread and the rest on the secondary one. flipImage picks the image in a batch
 * nearest a position and shows it through showImageAtIndex, then moves the cue, the full-size
 * image and the text bubble. A scale change discards all batches and restarts both loader threads.
 */
package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.model.annotation.VisualAnnotation;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViViewController;

import java.util.ArrayList;

public class VisualAnnotationGroupViewController extends ViViewController {
	private TimelineScene mScene;
	private VisualAnnotationData mCollection;
	/**
	 * mAnnotationViews and mLoadedBatchIndexes are parallel: entry i of one is the view list of
	 * the batch whose index is entry i of the other, and both are inserted and removed together.
	 */
	private ArrayList<ArrayList<VisualAnnotationView>> mAnnotationViews = new ArrayList<ArrayList<VisualAnnotationView>>();	// Ordered by image slot index
	private ArrayList<Integer> mLoadedBatchIndexes = new ArrayList<Integer>();	// Ordered by image slot index
	/**
	 * Width of one time slot in view x units; cue positions are slot * mSlotWidth.
	 */
	private double mSlotWidth = 5;
	private double mImageWidthSlotCount = 1;
	private double mImageHeight;
	/**
	 * Batch whose image was last switched with updateLastBatchIndex; -1 means none, and each load
	 * resets it.
	 */
	private long mLastBatchIndex = -1;
	/**
	 * Subtracted from a batch index to get its position in mAnnotationViews.
	 */
	private long mBatchIndexOffset = 0;
	private long mStartBatchIndex = 0;
	private long mEndBatchIndex = 0;
	/**
	 * Raw annotation time of the image last chosen by flipImage or passed to setSelection.
	 */
	private long mTimeIndex = -1;
	/**
	 * While true, flipImage returns at once; only cancelWaitForSwitch clears it.
	 */
	private boolean mWaitForSwitch = false;
	
	private VisualAnnotationLoader mLoaderPrimary;
	private VisualAnnotationLoader mLoaderSecondary;
	private Thread mLoaderThreadPrimary;
	private Thread mLoaderThreadSecondary;
	
	/**
	 * Scale passed to the last load; starting at 0 means the first load always takes the rebuild
	 * path.
	 */
	private int mScale = 0;

	private static final double IMAGE_WIDTH = 100.0;
	private static final double IMAGE_HEIGHT = 75.0;
	private static final double VERTICAL_MARGIN = 5.0;
	private static final String LOADER_THREAD_NAME_1 = "Visual Annotation Loader (Primary)";
	private static final String LOADER_THREAD_NAME_2 = "Visual Annotation Loader (Secondary)";
	
	public VisualAnnotationGroupViewController(VisualAnnotationGroupView view, VisualAnnotationData collection) {
		super(view);
		mScene = (TimelineScene)view.getScene();
		mCollection = collection;
		
		// 100 / 5 gives 20 slots per image; row height below is 75 + 2 * 5 = 85.
		mImageWidthSlotCount = VisualAnnotationGroupViewController.IMAGE_WIDTH / mSlotWidth;

		mImageHeight = VisualAnnotationGroupViewController.IMAGE_HEIGHT + VisualAnnotationGroupViewController.VERTICAL_MARGIN * 2;
		
		setUpLoaders();
		
		view.setGroupController(this);
	}
	
	/**
	 * Creates new loaders and threads each call, so callers stop the old loaders before calling
	 * again; the primary thread runs at normal priority for poster images, the secondary at
	 * minimum priority.
	 */
	private void setUpLoaders() {
		mLoaderPrimary = new VisualAnnotationLoader(mScene, true);
		mLoaderSecondary = new VisualAnnotationLoader(mScene, false);
		
		mLoaderThreadPrimary = new Thread(mLoaderPrimary, VisualAnnotationGroupViewController.LOADER_THREAD_NAME_1);
		mLoaderThreadPrimary.setPriority(Thread.NORM_PRIORITY);
		mLoaderThreadPrimary.start();
		
		mLoaderThreadSecondary = new Thread(mLoaderSecondary, VisualAnnotationGroupViewController.LOADER_THREAD_NAME_2);
		mLoaderThreadSecondary.setPriority(Thread.MIN_PRIORITY);
		mLoaderThreadSecondary.start();
	}

	public void dispose() {
		mLoaderThreadPrimary = null;
		mLoaderThreadSecondary = null;
		
		// stop only sets a flag and wakes the loader, so each thread ends after its current load
		// pass.
		mLoaderPrimary.stop();
		mLoaderSecondary.stop();
	}
	
	public VisualAnnotationGroupView view() {
		return (VisualAnnotationGroupView)super.view();
	}
	
	/**
	 * Rebuilds the batches covering slots offset to offset + length, widened to whole batches;
	 * loaders are told to hold redraws until new views are queued.
	 */
	public void load(int offset, int length, int scaleFactor) {		
		mLoaderPrimary.interuptRedraw();
		mLoaderSecondary.interuptRedraw();

		double x = view().getBounds().point.x % VisualAnnotationGroupViewController.IMAGE_WIDTH;
		double y = 0;
		int index = 0;
		long imageSlotIndex = 0;
		long lastImageSlotIndex = -1;
		int maxPerTimeSlot = (int)Math.ceil(mSlotWidth);
		int count = 0;
		
		// Example: 20 slots per image, offset 35, length 50, end 85 gives rOffset 20 and rLength
		// 40; 60 < 85, so n = ceil(25 / 20) = 2 and rLength becomes 80, covering slots 20 to 100.
		int slotsPerImage = (int)Math.ceil(VisualAnnotationGroupViewController.IMAGE_WIDTH / mSlotWidth);
		int end = offset + length;
		int rOffset = slotsPerImage * (int)(offset / slotsPerImage);
		int rLength = (slotsPerImage * (int)(length / slotsPerImage)); 
		if(rLength + rOffset < end) {
			int n = (int)Math.ceil(((float)(end - (rOffset + rLength)) / slotsPerImage));
			rLength += slotsPerImage * n;
		}
		
		// One below the first batch because entering each batch increments it; rOffset 20 gives 0,
		// then batch 1.
		int timeIndex = (rOffset / slotsPerImage) - 1;
		boolean setPoster = false;
		mLastBatchIndex = -1;
		// With rOffset 20 and rLength 80 this keeps batches 1 to 5 through flushBatches.
		mStartBatchIndex = getImageSlotIndexAtOffset(rOffset);
		mEndBatchIndex = getImageSlotIndexAtOffset(rOffset, rLength);
		
		// A scale change drops every batch and restarts both threads; otherwise only batches
		// outside the range are dropped, and text cues are cleared over the range widened by one
		// batch on each side.
		if(scaleFactor != mScale) {
			mLoaderThreadPrimary = null;
			mLoaderThreadSecondary = null;
			mLoaderPrimary.stop();
			mLoaderSecondary.stop();
			flushAll();
			mScale = scaleFactor;
			view().clearAllTextAnnotationCues();
			setUpLoaders();
		}
		else {
			flushBatches();
			view().clearTextAnnotationCues(((rOffset - slotsPerImage) * mSlotWidth), (((rOffset + rLength) + slotsPerImage) * mSlotWidth));
		}

		// Turns the scale into annotation time units per slot, e.g. 2000 gives 500, so time 10000
		// falls in slot 20.
		scaleFactor = 1000000 / scaleFactor;
		
		mLoaderPrimary.cancelInterupt();
		mLoaderSecondary.cancelInterupt();
		
		boolean load = false;
		ArrayList<VisualAnnotationView> views = new ArrayList<VisualAnnotationView>();

		// Calculate mBatchIndexOffset
		mBatchIndexOffset = (int)Math.floor((rOffset / (VisualAnnotationGroupViewController.IMAGE_WIDTH / mSlotWidth)));

		// Positions the collection cursor at the time of the first slot.
		mCollection.prepare(rOffset * scaleFactor);
		VisualAnnotation visualAnnotation = mCollection.getCurrent();
		
		// The end bound is inclusive, so the slot after the last batch starts a new batch and
		// commits the previous one.
		for(long i = rOffset; i <= rOffset + rLength; i++) {
			imageSlotIndex = getImageSlotIndexAtOffset(i);
			// On a batch boundary the finished batch is stored at its sorted position; an empty
			// batch gets a blank view so every stored batch has at least one view, and its first
			// view is shown.
			if(imageSlotIndex != lastImageSlotIndex) {
				if(lastImageSlotIndex != -1) {
					if(load) {
						int insertionIndex = findBatchInsertionIndex(timeIndex);
						if(views.size() == 0) {
							VisualAnnotationBlankView v = new VisualAnnotationBlankView(view(), new ViRect(x, y, VisualAnnotationGroupViewController.IMAGE_WIDTH, mImageHeight), "", index, timeIndex, timeIndex, this, mSlotWidth);
							views.add(v);
						}
						mAnnotationViews.add(insertionIndex, views);
						mLoadedBatchIndexes.add(insertionIndex, timeIndex);
						if(views.size() > 0) {
							showImageAtIndex(timeIndex, 0, false, false);
						}
					}
				}
				
				index = 0;
				timeIndex++;
				x = imageSlotIndex * VisualAnnotationGroupViewController.IMAGE_WIDTH;
				lastImageSlotIndex = imageSlotIndex;
				views = new ArrayList<VisualAnnotationView>();
				
				// Batches kept by flushBatches are skipped so their views are not built twice; the
				// cursor catches up later through the currentTimeIndex < i branch.
				load = shouldLoadBatch(timeIndex);
				setPoster = true;
			}
			else {
				index++;
			}
			
			if(!load) continue;
			
			count = 0;
			int currentTimeIndex = 0;
			float currentTimeSegment = 0.0f;
			float lastTimeSegment = i;
			// At most ceil(mSlotWidth) views are taken per slot.
			while(visualAnnotation != null && count < maxPerTimeSlot) {
				currentTimeIndex = calculateTimeIndex(visualAnnotation.getTimeIndex(), scaleFactor);
				currentTimeSegment = calculateTimeSegment(visualAnnotation.getTimeIndex(), scaleFactor);
				// Within the slot, an annotation is taken only if its fractional position is at
				// least 0.2 past the last one taken: with divisor 500, times 10000 and 10050 give
				// 20.0 and 20.1, so the second is skipped.
				if(currentTimeIndex == i) {
					if(currentTimeSegment >= lastTimeSegment) {
						// The thumbnail path is the filename forced to .png in the thumbnail dir;
						// the full-size path keeps the filename in the images dir.
						VisualAnnotationView v = new VisualAnnotationView(view(), new ViRect(x, y, VisualAnnotationGroupViewController.IMAGE_WIDTH, mImageHeight), visualAnnotation.getText(), index, timeIndex, imageSlotIndex, visualAnnotation.getTimeIndex(), this, new StringBuilder(String.valueOf(mCollection.getThumbnailDir())).append("/").append(FilePath.enforceExtension(visualAnnotation.getFilename(), ".png", true)).toString(), new StringBuilder(String.valueOf(mCollection.getImagesDir())).append("/").append(visualAnnotation.getFilename()).toString(), mSlotWidth);
						views.add(v);
						// The first view of each batch is its poster and goes to the primary
						// loader.
						if(setPoster) {
							v.setIsPosterImage(true);
							setPoster = false;
							
							mLoaderPrimary.add(v);
						}
						else {
							mLoaderSecondary.add(v);
						}
						
						if(visualAnnotation.getText() != null && visualAnnotation.getText().length() > 0) {
							view().addTextAnnotationCueX(Math.ceil(currentTimeIndex * mSlotWidth));
						}
						
						lastTimeSegment = (float)(currentTimeSegment + 0.2);
						count++;
					}
					
					// Skipped annotations still advance the cursor.
					visualAnnotation = mCollection.getNext();
					continue;
				}
				else if(currentTimeIndex < i) {
					// Behind the current slot: seek the collection forward to it
					mCollection.prepare(i * scaleFactor);
					visualAnnotation = mCollection.getCurrent();
					// The cursor is exhausted, so this slot's scan ends.
					if(visualAnnotation == null) {
						break;
					}
					currentTimeIndex = calculateTimeIndex(visualAnnotation.getTimeIndex(), scaleFactor);
					currentTimeSegment = calculateTimeSegment(visualAnnotation.getTimeIndex(), scaleFactor);
					if(currentTimeIndex == i && currentTimeSegment >= lastTimeSegment) {
						VisualAnnotationView v = new VisualAnnotationView(view(), new ViRect(x, y, VisualAnnotationGroupViewController.IMAGE_WIDTH, mImageHeight), visualAnnotation.getText(), index, timeIndex, imageSlotIndex, visualAnnotation.getTimeIndex(), this, new StringBuilder(String.valueOf(mCollection.getThumbnailDir())).append("/").append(FilePath.enforceExtension(visualAnnotation.getFilename(), ".png", true)).toString(), new StringBuilder(String.valueOf(mCollection.getImagesDir())).append("/").append(visualAnnotation.getFilename()).toString(), mSlotWidth);
						views.add(v);
						if(setPoster) {
							v.setIsPosterImage(true);
							setPoster = false;
							
							mLoaderPrimary.add(v);
						}
						else {
							mLoaderSecondary.add(v);
						}
						
						if(visualAnnotation.getText() != null && visualAnnotation.getText().length() > 0) {
							view().addTextAnnotationCueX(Math.ceil(currentTimeIndex * mSlotWidth));
						}
						
						lastTimeSegment = (float)(currentTimeSegment + 0.2);
						count++;
					}
					else if(currentTimeIndex < i) {
						visualAnnotation = mCollection.getNext();
					}
				}
				else {
					break;
				}
				
				// Ends the slot when the next annotation rounds to a later slot; rounding to
				// nearest means with divisor 500 a time of 10300 (20.6) counts as slot 21.
				if(visualAnnotation == null || Math.round((float)visualAnnotation.getTimeIndex() / (float)scaleFactor) > i) {
					break;
				}
			}
		}
		
		view().fixZOrder();
	}
	
	private int calculateTimeIndex(int timeIndex, int scaleFactor) {
		// Integer division truncates toward zero.
		return (int)((timeIndex) / scaleFactor);
	}
	
	private float calculateTimeSegment(int timeIndex, int scaleFactor) {
		return (float)((timeIndex != 0) ? ((float)timeIndex /(float)scaleFactor) : 0);
	}
	
	/**
	 * Hides the first visible view of the batch and shows localIndex; positions outside the stored
	 * batches or the batch are ignored. When updateLastBatchIndex moves to another batch, the
	 * previous one is reset to its poster through a call that cannot recurse further.
	 */
	public void showImageAtIndex(long batchIndex, int localIndex, boolean updateLastBatchIndex, boolean forceBatchReset) {
		int index = (int)(batchIndex - mBatchIndexOffset);
		if(index < 0 || index >= mAnnotationViews.size()) return;
		ArrayList<VisualAnnotationView> batchViews = mAnnotationViews.get(index);
		if(localIndex >= batchViews.size()) return;
		
		for(VisualAnnotationView v : batchViews) {
			if(v.willShow()) {
				v.hide();
				v.unregisterForMouseEvents();
				break;
			}
		}
		VisualAnnotationView view = batchViews.get(localIndex);
		view.registerForMouseEvents();
		view.show();
		view.setZOrder(0);
		view.setNeedsRedraw(true);
		view().fixZOrder();

		if(((view.getBatchIndex() != mLastBatchIndex) && updateLastBatchIndex) && !forceBatchReset) {
			if(mLastBatchIndex >= 0) showImageAtIndex(mLastBatchIndex, 0, false, false);
			mLastBatchIndex = view.getBatchIndex();
		}
		else if(forceBatchReset) {
			mLastBatchIndex = -1;
		}

		mScene.redraw();
	}
	
	/**
	 * position is a fraction across the image. Example: batch 3, 20 slots, divisor 500, position
	 * 0.5 gives 3 * 20 * 500 + 10 * 500 = 35000. The batch's views are in ascending time, so this
	 * takes an exact match, else the last view before the first later one, else the last view.
	 */
	public void flipImage(double position, VisualAnnotationView caller) {
		boolean redraw = false;
		
		int index = (int)(caller.getBatchIndex() - mBatchIndexOffset);
		if(index < 0 || index >= mAnnotationViews.size()) return;
		
		ArrayList<VisualAnnotationView> batchViews = mAnnotationViews.get(index);
		VisualAnnotationView foundView = null;
		int scale = 1000000 / mScale;
		
		// Set only after the range check, so an out-of-range caller never blocks later flips.
		if(mWaitForSwitch) return;
		else mWaitForSwitch = true;
		
		int timeIndex = (int)(caller.getBatchIndex() * mImageWidthSlotCount);
		timeIndex *= scale;
		timeIndex += (mImageWidthSlotCount * position) * scale;

		int lastFoundIndex = 0;
		long foundTimeIndex = -1;
		for(int i = 0; i < batchViews.size(); i++) {
			VisualAnnotationView v = batchViews.get(i);
			if(v.getTimeIndex() == timeIndex) {
				showImageAtIndex(caller.getBatchIndex(), i, true, false);
				foundTimeIndex = v.getTimeIndex();
				foundView = v;
				redraw = true;
				break;
			}
			else if(v.getTimeIndex() > timeIndex) {
				showImageAtIndex(caller.getBatchIndex(), lastFoundIndex, true, false);
				foundTimeIndex = batchViews.get(lastFoundIndex).getTimeIndex();
				foundView = batchViews.get(lastFoundIndex);
				redraw = true;
				break;
			}
			
			lastFoundIndex = i;
		}
		
		if(foundTimeIndex == -1) {
			showImageAtIndex(caller.getBatchIndex(), lastFoundIndex, true, false);
			foundTimeIndex = batchViews.get(lastFoundIndex).getTimeIndex();
			foundView = batchViews.get(lastFoundIndex);
			redraw = true;
		}
		
		if(redraw) {
			// Continuing the example, floor(35000 / 500) = 70 and 70 * 5 puts the cue at x 350.
			int slot = (int)Math.floor((double)foundTimeIndex / scale);
			slot = (int)(slot * mSlotWidth);
			
			mTimeIndex = foundTimeIndex;
			view().setCueX(slot);

			if(foundView != null) {
				mScene.showFullSizeVisualAnnotationImage(foundView.getFullSizeImagePath(), foundTimeIndex);
				if(foundView.getTextAnnotation() != null) {
					showTextBubble(foundView, slot);
				}
				else {
					hideTextBubble();
				}
			}
			else {
				hideTextBubble();
			}

			caller.setNeedsRedraw(true);
			mScene.redrawQuickLookHUD();
			mScene.redraw();
		}
	}
	
	/**
	 * x is converted through this view, then its parent, to screen coordinates.
	 */
	private void showTextBubble(VisualAnnotationView view, double x) {
		view().parent().setZOrder(0);
		view().getTextView().set(view().parent().translateScreenX(view().translateX(x)), view.getTextAnnotation());
		view().getTextView().setZOrder(0);
	}
	
	public void hideTextBubble() {
		VisualAnnotationTextView textView = view().getTextView();
		if(!textView.isHidden()) {
			// The container above this one, or the timeline view when this is the first, is marked
			// for redraw along with this one before hiding.
			int index = mScene.getContainerCollectionController().getContainerViews().indexOf(view().parent());
			if(index == 0) {
				mScene.getTimelineView().setNeedsRedraw(true);
			}
			else {
				((ContainerView)mScene.getContainerCollectionController().getContainerViews().get(index - 1)).setNeedsRedraw(true);
				((ContainerView)mScene.getContainerCollectionController().getContainerViews().get(index)).setNeedsRedraw(true);
			}
			textView.hide();
		}
	}
	
	public void setSelection() {
	 	// Converts mTimeIndex to a slot at the densest zoom, e.g. densest scale 2000 gives divisor
	 	// 500 and 35000 gives slot 70, then selects that single slot.
	 	int scale = 1000000 / mScene.getZoomController().getDensestScale();
	 	int timeIndex = (int)(mTimeIndex / scale);
	 	mScene.getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection(timeIndex, timeIndex, 1, mScene.getZoomController().getScale()), false, true, false, 0);
	}
	
	public void setSelection(int timeIndex) {
		mTimeIndex = timeIndex;
		setSelection();
	}
	
	/**
	 * Returns the first position holding a larger index, so equal indexes go after and the list
	 * stays ascending.
	 */
	private int findBatchInsertionIndex(int batchIndex) {
		for(int i = 0; i < mLoadedBatchIndexes.size(); i++) {
			if(mLoadedBatchIndexes.get(i) > batchIndex) {
				return i;
			}
		}
		return mLoadedBatchIndexes.size();
	}
	
	private boolean shouldLoadBatch(Integer index) {
		for(int i = 0; i < mLoadedBatchIndexes.size(); i++) {
			if(mLoadedBatchIndexes.get(i).equals(index)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * floor(39 / 20) = 1.
	 */
	private long getImageSlotIndexAtOffset(long offset) {
		return (long)Math.floor(offset / mImageWidthSlotCount);
	}
	
	/**
	 * Rounds the end up: 20 + 80 gives 5, 21 + 80 gives ceil(5.05) = 6.
	 */
	private long getImageSlotIndexAtOffset(long offset, int length) {
		return (long)Math.ceil((offset + length) / mImageWidthSlotCount);
	}
	
	/**
	 * Each view is dropped from both loaders and this view and disposed before both lists are
	 * emptied together.
	 */
	private void flushAll() {
		for(int i = mAnnotationViews.size() - 1; i >= 0; i--) {
			ArrayList<VisualAnnotationView> batch = mAnnotationViews.get(i);
			for(int j = batch.size() - 1; j >= 0; j--) {
				VisualAnnotationView view = batch.get(j);
				mLoaderPrimary.remove(view);
				mLoaderSecondary.remove(view);
				view().removeSubview(view);
				view.dispose();
			}
		}

		mLoadedBatchIndexes.clear();
		mAnnotationViews.clear();
	}
	
	private void flushBatches() {
		// Walks backwards so remove(i) never shifts entries not yet visited in either parallel
		// list.
		for(int i = mLoadedBatchIndexes.size() - 1; i >= 0; i--) {
			int timeIndex = mLoadedBatchIndexes.get(i);
			if(timeIndex < mStartBatchIndex || timeIndex > mEndBatchIndex) {
				ArrayList<VisualAnnotationView> batch = mAnnotationViews.get(i);
				for(VisualAnnotationView view : batch) {
					mLoaderPrimary.remove(view);
					mLoaderSecondary.remove(view);
					view().removeSubview(view);
					view.dispose();
				}
				
				batch.clear();
				mAnnotationViews.remove(i);
				mLoadedBatchIndexes.remove(i);
			}
		}
	}
	
	public void cancelWaitForSwitch() {
		mWaitForSwitch = false;
	}
}
