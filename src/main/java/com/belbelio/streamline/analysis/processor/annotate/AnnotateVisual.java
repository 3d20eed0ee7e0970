/*
 * Runs as an analysis task that drains visual annotation values from a blocking queue for one
 * process. It writes an index of them to annotations.xml in a per-process directory under
 * annotate/visual. Each accepted value becomes one XML element holding its time, image file name
 * and the message id from the Annotate instance. Each value also schedules an AnnotateVisualWorker
 * for its image, run on the current thread when headless and on the UI thread otherwise. The
 * worker tasks are kept in a list so that interrupt can cancel them and process can wait for them
 * before closing.
 */
package com.belbelio.streamline.analysis.processor.annotate;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.model.values.VisualAnnotationValue;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId;
import com.belbelio.streamline.report.model.uids.UniqueProcess;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.NonNull;

public class AnnotateVisual extends AnalysisBase {

    public static final String					XML_FILE			= "annotations.xml";
    public static final String					TAG_VISUAL_ANNOTATIONS	= "visual_annotations";
    public static final String					TAG_VISUAL_ANNOTATION	= "visual_annotation";
    public static final String					ATTR_FILENAME		= "filename";
    public static final String					ATTR_ID				= "id";
    public static final String					ATTR_TIME_INDEX		= "time_index";
    public static final String					ATTR_TITLE			= "title";
    public static final String					ATTR_PID			= "pid";
    public static final String					ATTR_VMUID			= "vmuid";
    public static final String					ATTR_VERSION		= "version";

    /**
     * Indexes the dark palette directly; the callers here only pass values from 0 to 3.
     */
    public static int getCyclicColor(int c) {
        return AnnotationColour.DARK_COLOR_PALETTE[c];
    }

    /**
     * Replaced by process and read by interrupt from another thread. The copy-on-write list lets
     * interrupt iterate while process adds tasks.
     */
    private volatile @NonNull List<Task> mWorkerThreads = new CopyOnWriteArrayList<Task>();

    private final @NonNull Annotate				mAnnotate;
    private final long							mDuration;
    private final @NonNull BlockingQueue<VisualAnnotationValue>	mAnnotationValues;
    private final @NonNull String					mImagePath;
    private final @NonNull String					mOutputPath;
    private final @NonNull String					mTitle;
    /**
     * Next palette slot for values that carry no colour; it cycles through 0 to 3.
     */
    private int									mCycleColor;
    private final AbstractPerVmId.@NonNull PerVmNonUniquePid mPid;

    public AnnotateVisual(@NonNull String input, @NonNull String output, @NonNull UniqueProcess upid, @NonNull Annotate annotate,
            long duration, @NonNull BlockingQueue<VisualAnnotationValue> annotationValues) throws IOException {
        super(annotate.getHandler());

        mAnnotate = annotate;
        mDuration = duration;
        mAnnotationValues = annotationValues;

        mTitle = upid.getNonUid().getNameOrUnresolved();
        mPid = (AbstractPerVmId.PerVmNonUniquePid) upid.getNonUid().getId();

        /* Create the image output locations */
        mImagePath = output + "/annotate";
        // Example: vmUID 2 and id 345 give <output>/annotate/visual/2-345.
        mOutputPath = String.format("%s/%s/%d-%d", output, "annotate/visual", mPid.vmUID, mPid.id);

        CommonFileUtils.makeDirectory(mImagePath);
        CommonFileUtils.makeDirectory(mOutputPath);

        setName("AnnotateVisual", input, mOutputPath);
        setPriorityLower();
        // Called only after every field is assigned, because process reads them.
        start();
    }

    @Override
    public void interrupt() {
        super.interrupt();

        for (Task task : mWorkerThreads) {
            task.cancel();
        }
    }

    @Override
    protected void process() {
        // Fresh list for each run.
        mWorkerThreads = new CopyOnWriteArrayList<Task>();
        try (XMLGenerator xml = XMLGenerator.create(new File(mOutputPath, XML_FILE))) {
            CommonFileUtils.makeDirectory(mImagePath, "images");
            CommonFileUtils.makeDirectory(mImagePath, "thumbnails");

            xml.startDocument();
            xml.startTag(TAG_VISUAL_ANNOTATIONS);
            xml.addAttribute(ATTR_VERSION, 1);
            xml.addAttribute(ATTR_TITLE, mTitle);
            xml.addAttribute(ATTR_PID, mPid.id);
            xml.addAttribute(ATTR_VMUID, mPid.vmUID);

            while (!isInterrupted()) {
                // Blocks until a value arrives. An interrupt makes it throw InterruptedException,
                // which ends the run without writing the closing tags.
                VisualAnnotationValue annotationValue = mAnnotationValues.take();
                long time = annotationValue.getTime();
                if (time < 0) {
                    continue;
                }
                // The first value past the duration ends the loop; later values stay in the queue.
                if (time > mDuration) {
                    break;
                }

                String inputImage = annotationValue.getImageName();
                boolean compressed = false;
                if (inputImage.endsWith(".gz")) {
                    // Example: shots/a.png.gz becomes output name a.png, and the worker receives
                    // compressed as true.
                    inputImage = inputImage.substring(0, inputImage.length() - 3);
                    compressed = true;
                }
                String outputImage;
                outputImage = new File(inputImage).getName();

                String text = annotationValue.getText();
                int color = annotationValue.getColor();

                // Assign cyclic palette index
                if (color == 0) {
                    color = getCyclicColor(mCycleColor);
                    mCycleColor = (mCycleColor + 1) % 4;
                } else if ((color & 0xffFFff) == 0) {
                    // Example: 0x02000000 gives index 1. A top byte of 0xFF sign-extends to -1 and
                    // gives 254, so that colour is kept as it is.
                    int index = ((color >> 24) - 1) & 0xff;

                    if (index < 4) {
                        color = getCyclicColor(index);
                    }
                }

                xml.startEmptyTag(TAG_VISUAL_ANNOTATION);
                xml.addAttribute(ATTR_TIME_INDEX, time);
                xml.addAttribute(ATTR_FILENAME, outputImage);
                xml.addAttributeNot(ATTR_ID, mAnnotate.getMessage(text, color), 0);

                // Headless runs call the worker inline; otherwise it is scheduled on the UI thread
                // and may still be running when this loop continues.
                if (WorkspaceUtils.isHeadless()) {
                    mWorkerThreads.add(Task.callOnCurrentThread(new AnnotateVisualWorker(mImagePath, outputImage, compressed, getHandler())));
                } else {
                    mWorkerThreads.add(Task.scheduleOnUIThread(new AnnotateVisualWorker(mImagePath, outputImage, compressed, getHandler())));
                }
            }

            xml.endTag();
            xml.endDocument();

            // Waits for every worker once the document is complete, then empties the list so the
            // finally block has nothing left to join.
            joinWorkerThreads();
            mWorkerThreads = new CopyOnWriteArrayList<Task>();
        } catch (InterruptedException e) {
            /* Perfectly normal exception */
        } catch (Exception e) {
            error(e);
        } finally {
            // On an interrupt or error this is the only join, so scheduled workers finish before
            // close runs.
            joinWorkerThreads();
            close();
        }
    }

    private void joinWorkerThreads() {
        for (Task task : mWorkerThreads) {
            task.join();
        }
    }


}
