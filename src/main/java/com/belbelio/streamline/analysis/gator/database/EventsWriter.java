/*
 * Writes scheduler-style activity events as seven-column rows, with one DatabaseOutput per core
 * under path + "/coreN". The constructor opens an output for each core from 0 to coreCount - 1.
 * Each write method first calls checkEventOnCore, so a core number beyond that range gets its own
 * output on demand, and then marshal appends the row. close releases every open output and sets
 * mEvents to null.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseOutput;

import java.io.Closeable;
import java.io.IOException;

public class EventsWriter implements Closeable
{

	/**
	 * Indexed by core number. A slot stays null until that core's output is opened, and the array
	 * only ever grows.
	 */
	private DatabaseOutput[] mEvents;
	private String mPath;
	private String mTitle;

	protected EventsWriter(String path, int coreCount, String title) throws IOException
	{
		this.mEvents = new DatabaseOutput[coreCount];
		this.mPath = path;
		this.mTitle = title;

		// If opening any core fails, the outputs already opened are closed before rethrowing. A
		// failure while closing is attached as suppressed, so the original cause is the one
		// thrown.
		try {
			for (int core = 0; core < coreCount; core++) {
				checkEventOnCore(core);
			}
		} catch (IOException e) {
			try {
				close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
	}

	public void close() throws IOException
	{
		for (DatabaseOutput event : this.mEvents) {
			if (event != null) {
				event.close();
			}
		}
		this.mEvents = null;
	}

	/**
	 * Opens the output for core if its slot is empty, growing the array when core is past its end.
	 * Example: with 4 slots and core 6, count becomes 7, slots 0-3 are copied, slot 6 is opened,
	 * and slots 4 and 5 stay null. A negative core throws ArrayIndexOutOfBoundsException at the
	 * first check.
	 */
	private void checkEventOnCore(int core) throws IOException
	{
		if ((core < this.mEvents.length) && (this.mEvents[core] != null)) {
			return;
		}
		int count = core + 1;
		if (count < this.mEvents.length) {
			count = this.mEvents.length;
		}
		DatabaseOutput[] events = new DatabaseOutput[count];

		System.arraycopy(this.mEvents, 0, events, 0, this.mEvents.length);

		String coreName = String.format("/core%d", new Object[]{Integer.valueOf(core)});
		// The column names carry the meaning of the type and state codes, and marshal must write
		// values in this same order.
		events[core] = DatabaseOutput.create(this.mPath + coreName, this.mTitle, new String[]{"timestamp", "type [START=0, STOP=1, FREE=2, OVERRUN=3]", "pid", "tid", "state [WAIT=0, CONTENTION=1, IOWAIT=2]", "sourceCore", "appCookie"});

		this.mEvents = events;
	}

	/**
	 * Appends one row in column order. checkEventOnCore must already have run for core, or the
	 * slot may be null or out of range.
	 */
	private void marshal(int core, long timestamp, int type, int pid, int tid, int state, int sourceCore, int appCookie) throws IOException
	{
		this.mEvents[core].writeTimestamp(timestamp);
		this.mEvents[core].writeInteger(type);
		this.mEvents[core].writeInteger(pid);
		this.mEvents[core].writeInteger(tid);
		this.mEvents[core].writeInteger(state);
		this.mEvents[core].writeInteger(sourceCore);
		this.mEvents[core].writeInteger(appCookie);
	}

	protected void writeStart(int core, long timestamp, int pid, int tid, int state, int sourceCore, int appCookie) throws IOException
	{
		checkEventOnCore(core);
		marshal(core, timestamp, 0, pid, tid, state, sourceCore, appCookie);
	}

	protected void writeStop(int core, long timestamp, int state, int sourceCore) throws IOException
	{
		checkEventOnCore(core);
		// Stop rows write zero for pid, tid and appCookie; free and overrun rows below likewise
		// zero the columns they don't use.
		marshal(core, timestamp, 1, 0, 0, state, sourceCore, 0);
	}

	public void writeFree(int core, long timestamp, int tid, int sourceCore) throws IOException
	{
		checkEventOnCore(core);
		marshal(core, timestamp, 2, 0, tid, 0, sourceCore, 0);
	}

	public void writeOverrun(int core, long timestamp, int sourceCore) throws IOException
	{
		checkEventOnCore(core);
		marshal(core, timestamp, 3, 0, 0, 0, sourceCore, 0);
	}
}
