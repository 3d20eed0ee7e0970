package com.belbelio.streamline.model;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.model.icounters.legacyimpl.InstructionCountersModel;
import com.belbelio.streamline.report.model.SamplesData;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Recomputes an analysis in the background: the counters of a time range (and thread
 * selection) after the calipers or settings change, or the samples of the cross-section
 * marker's range. One computation of each kind runs at a time; starting a new one
 * cancels the one before.
 */
public class AnalysisRecompute
{
    private final @NonNull Analysis m_analysis;
    private @Nullable Worker m_filterWorker;
    private @Nullable Worker m_samplesWorker;

    /**
     * A background thread running one computation under its own cancellation predicate.
     */
    private static final class Worker extends Thread
    {
        final @NonNull CancellationPredicate m_cancellation = new CancellationPredicate();

        Worker(final @NonNull String _name, final @NonNull Runnable _work)
        {
            super(_work, _name);
            setDaemon(true);
        }
    }

    public AnalysisRecompute(final @NonNull Analysis _analysis)
    {
        m_analysis = _analysis;
    }

    private boolean invertCallStacks()
    {
        return m_analysis.profileGroupingMode() == ProfilingLoadOptions.GroupingMode.INVERTED_SYSTEM_WIDE;
    }

    /**
     * Recomputes the counters for _startUs.._endUs (microseconds, inclusive) with the
     * analysis' current settings, then tells the analysis' listeners and runs _whenDone.
     * The process and thread sets are those the analysis filters by; they are copied so
     * the caller may change its own afterwards.
     */
    public synchronized void recomputeFilter(final @NonNull IProgressMonitorFactory _progressMonitorFactory,
            final long _startUs, final long _endUs, final @NonNull TIntSet _pids, final @NonNull TIntSet _tids,
            final @NonNull Runnable _whenDone)
    {
        cancel(m_filterWorker);
        final TIntSet pids = new TIntHashSet(_pids);
        final TIntSet tids = new TIntHashSet(_tids);
        final Worker[] self = new Worker[1];
        final Worker worker = new Worker("Analysis recompute", () -> { //$NON-NLS-1$
            try
            {
                if (m_analysis.getInstructionCounterModel() instanceof InstructionCountersModel model)
                {
                    model.setFilter(m_analysis.profileGroupingMode(), pids.toArray(), tids.toArray());
                }
                final Callable<Void> task = m_analysis.getInstructionCounterModel().createRecomputeSelectedCounterRange(
                        self[0].m_cancellation, _progressMonitorFactory, _startUs, _endUs,
                        m_analysis.shouldFilterCallStacks(), m_analysis.shouldFilterKernelAddresses(),
                        invertCallStacks(), m_analysis.shouldUseInlines());
                task.call();
                if (!self[0].m_cancellation.isCancelled())
                {
                    m_analysis.notifyRecomputeFromModel();
                    m_analysis.notifyReAnalysisListenersOfCompletion();
                }
            }
            catch (final InterruptedException e)
            {
                // cancelled: a newer recompute follows
            }
            catch (final Exception e)
            {
                CommonPlugin.error("Recomputing the analysis for " + pids.size() + " processes and " + tids.size() //$NON-NLS-1$ //$NON-NLS-2$
                        + " threads failed", e); //$NON-NLS-1$
            }
            finally
            {
                self[0].m_cancellation.close();
                _whenDone.run();
            }
        });
        self[0] = worker;
        m_filterWorker = worker;
        worker.start();
    }

    /**
     * Computes the samples of _startUs.._endUs and hands them to _callback, unless a newer
     * request came first.
     */
    public synchronized void recomputeSamples(final @NonNull IProgressMonitorFactory _progressMonitorFactory,
            final long _startUs, final long _endUs, final @NonNull ISamplesCallback _callback)
    {
        cancel(m_samplesWorker);
        final Worker[] self = new Worker[1];
        final Worker worker = new Worker("Samples recompute", () -> { //$NON-NLS-1$
            try
            {
                final Callable<@NonNull List<@NonNull SamplesData>> task = m_analysis.getInstructionCounterModel()
                        .createRecomputeCSMSamplesData(self[0].m_cancellation, _progressMonitorFactory, _startUs, _endUs,
                                m_analysis.shouldFilterCallStacks(), m_analysis.shouldFilterKernelAddresses(),
                                invertCallStacks(), m_analysis.shouldUseInlines());
                final List<@NonNull SamplesData> samples = task.call();
                if (!self[0].m_cancellation.isCancelled())
                {
                    _callback.setSamples(samples);
                }
            }
            catch (final InterruptedException e)
            {
                // cancelled: a newer request follows
            }
            catch (final Exception e)
            {
                CommonPlugin.error("Computing the samples failed", e); //$NON-NLS-1$
            }
            finally
            {
                self[0].m_cancellation.close();
            }
        });
        self[0] = worker;
        m_samplesWorker = worker;
        worker.start();
    }

    /**
     * Cancels whatever is running.
     */
    public synchronized void cancel()
    {
        cancel(m_filterWorker);
        cancel(m_samplesWorker);
    }

    private static void cancel(final @Nullable Worker _worker)
    {
        if (_worker != null)
        {
            _worker.m_cancellation.cancel();
        }
    }

    /**
     * Whether a recompute of the counters is still running.
     */
    public synchronized boolean isAlive()
    {
        final Worker worker = m_filterWorker;
        return worker != null && worker.isAlive();
    }
}
