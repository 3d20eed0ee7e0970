/*
 * Holds a process's name, numeric id and total in mutable fields, with the constructor going
 * through the setters, so any logic added to those setters also runs at construction.
 */
package com.belbelio.streamline.editortabs.summary;

public class SummaryProcess {
	
	private String mName;
	private int mId;
	private long mTotal;
	
	public SummaryProcess(String name, int id, long total) {
		setName(name);
		setId(id);
		setTotal(total);
	}
	
	public String getName() {return mName;}
	public void setName(String value) {mName = value;}
	public int getId() {return mId;}
	public void setId(int value) {mId = value;}
	public long getTotal() {return mTotal;}
	public void setTotal(long value) {mTotal = value;}
}
