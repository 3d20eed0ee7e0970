/*
 * Runs Runnables on a fixed pool of availableProcessors() + 1 threads that all take from one
 * shared queue of that same capacity, so execute blocks while the queue is full. Workers stop
 * through a chain: a WorkerInterrupt sets its worker's interrupt flag, that worker's next take
 * throws, and it queues a fresh WorkerInterrupt for the next worker, until every worker has ended.
 * join starts this chain and waits for all workers. interrupt drops pending tasks and interrupts
 * every worker directly.
 */
package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.application.StreamlinePlugin;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class WorkerThreads {
	/**
	 * Sized to match the queue capacity; each worker is started in the constructor, so the pool
	 * runs from construction.
	 */
	private final PoolWorker[] mThreads;
	protected final BlockingQueue<Runnable> mQueue;

	public WorkerThreads(String poolName, int priority) {
		final int max = Runtime.getRuntime().availableProcessors() + 1;
		mQueue = new ArrayBlockingQueue<Runnable>(max);
		mThreads = new PoolWorker[max];
		for (int i = 0; i < max; ++i) {
			mThreads[i] = new PoolWorker();
			mThreads[i].setName(poolName + " #" + Integer.toString(i)); //$NON-NLS-1$
			mThreads[i].setPriority(priority);
			mThreads[i].start();
		}
	}
	
	public WorkerThreads(String poolName) {
		this(poolName, Thread.NORM_PRIORITY);
	}
	
	// Interrupt prematurely
	public void interrupt() {
		// Pending tasks are dropped before the workers are interrupted, so none of them runs after
		// this call.
		mQueue.clear();
		for (PoolWorker thread : mThreads) {
			thread.interrupt();
		}
		// A stop entry is also queued, which keeps the chain going for a worker whose interrupt
		// flag was cleared while it ran a task.
		mQueue.offer(new WorkerInterrupt());
	}
	
	public void join() {
		// The stop entry goes behind tasks already queued, so those tasks still run before the
		// workers end.
		addInterruptEntry();
		for (PoolWorker thread : mThreads) {
			try {
				thread.join();
			} catch (InterruptedException exception) {
				// ignore
			}
		}
	}	
	
	public void execute(Runnable r) {
		try {
			mQueue.put(r);
		} catch (InterruptedException ie) {
			// The task is not queued; the caller's interrupt flag is set again so it can see the
			// interrupt.
			Thread.currentThread().interrupt();
		}
	}
	
	// Internals
	protected void addInterruptEntry() {
		// Clears the calling thread's interrupt flag first, because put throws at once on an
		// interrupted thread and the stop entry would never be queued.
		Thread.interrupted();
		try {
			mQueue.put(new WorkerInterrupt());
		} catch (InterruptedException ie) {
			// ignore
		}
	}
	
	public class WorkerInterrupt implements Runnable {
		@Override
		public void run() {
			// Only sets the flag; the worker that ran this ends at its next take.
			Thread.currentThread().interrupt();
		}				
	}
		
	private class PoolWorker extends Thread {
		public PoolWorker() {
		}

		@Override
		public void run() {
			try {
				while (true) {
					// throws InterruptedException once the thread is interrupted
					Runnable r = mQueue.take();
					try {
						// A RuntimeException from a task is logged and the worker goes on; any
						// other Throwable ends this worker without passing the stop on.
						r.run();
					} catch (RuntimeException e) {
						StreamlinePlugin.error(e);
					}
				}
			} catch (InterruptedException ie) {
				// pass the interrupt on to the next worker
				mQueue.offer(new WorkerInterrupt());
			} catch (Throwable t) {
				StreamlinePlugin.error(t);
			}
		}
	}
}
