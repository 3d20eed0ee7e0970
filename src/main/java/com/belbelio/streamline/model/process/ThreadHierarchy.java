package com.belbelio.streamline.model.process;

import com.belbelio.streamline.editortabs.timeline.AnnotationSummary;
import com.belbelio.streamline.editortabs.timeline.processes.ThreadAnnotation;
import com.belbelio.streamline.editortabs.timeline.processes.ThreadData;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.RGBString;
import com.belbelio.streamline.model.Threads;
import com.belbelio.streamline.model.annotation.AnnotationTimesliceData;
import com.belbelio.streamline.vision.ViColor;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*
 * ThreadHierarchy is a class used to represent the thread hiearchy within a process.
 * The hierarchy includes the process, threads, and annotation (group) data.
 * mCallPath is the underlying data structure.
 */
public class ThreadHierarchy {

	private ProcessData mPD;
	private HierarchyType mType;
	private ThreadHierarchy mParent;
	private List<ThreadHierarchy> mChildren;
	private CallPath mCallPath;
	private int mGroup;
	private int mChannel;
	private int mUID;
	private boolean mSelected;
	
	public enum HierarchyType{PROCESS, THREAD, GROUP, ANNOTATION};  // thread heiarchy can be a process, thread, or annotation (group)
	
	public ThreadHierarchy(ProcessData pd, CallPath root){   // process
		mType = HierarchyType.PROCESS;
		// Only the process node holds ProcessData, and every other node finds it through getPD. It
		// must be set before addGroups below.
		mPD = pd;
		mChildren = new ArrayList<ThreadHierarchy>();
		mCallPath = root;

		// addChildren
		final List<CallPath> children = new ArrayList<CallPath>(mCallPath.getChildren()); // need a copy of the children
		Collections.sort(children, mPD);
		// Zero children adds no thread nodes. Exactly one child is collapsed, so its groups hang
		// off the process node but use the child's call path.
		if (children.size() != 1){
			// each call path represents a thread or process
			for (CallPath child : children){
				ThreadHierarchy t = new ThreadHierarchy(this, child);  // thread child
				mChildren.add(t);
			}	
		} else {			
			// no separate threads, put groups directly under the process
			addGroups(children.get(0));
		}		
	}
	
	public ThreadHierarchy(ThreadHierarchy parent, CallPath callPath){   // thread
		mType = HierarchyType.THREAD;
		// The parent must be set before addGroups runs, because getAnalysis reaches ProcessData by
		// walking up the parent chain.
		mParent = parent;
		mChildren = new ArrayList<ThreadHierarchy>();
		mCallPath = callPath;
		addGroups(callPath);
	}
	
	private void addGroups(CallPath callPath){   // main program and threads have children (groups)
		final int groups[] = getAnalysis().getAnnotationDataStructure().getGroups(callPath.getID());   // returns an array of unique groups
		// An empty group array leaves this node with no children. Exactly one group skips the
		// group level and attaches channels here.
		if (groups.length != 1){
			// Multiple groups - add groups as separate annotation trees
			for (int group : groups){
				ThreadHierarchy t = new ThreadHierarchy(this, callPath, group);  // group child
				mChildren.add(t);
			}
		}
		else {
			// no separate groups, put channels directly under the path
			addChannels(callPath, groups[0]);
		}
	}

	public ThreadHierarchy(ThreadHierarchy parent, CallPath callPath, int group){   // group
		mType = HierarchyType.GROUP;
		// mParent is assigned before addChannels for the same reason: getPD resolves through the
		// parent.
		mParent = parent;
		mCallPath = callPath;
		mGroup = group;
		mChildren = new ArrayList<ThreadHierarchy>();
		addChannels(callPath, group);  // group has channels as children
	}
	
	private void addChannels(CallPath callPath, int group){
		final int p = callPath.getID();
		final int channels[] = getAnalysis().getAnnotationDataStructure().getChannels(p);
		for (int channel : channels){
			// Only channels that belong to this group become children.
			if(getAnalysis().getAnnotationDataStructure().containsChannel(p, channel, group)){
				ThreadHierarchy t = new ThreadHierarchy(this, callPath, group, channel);   // channel (end) node
				mChildren.add(t);
			}
		}
	}
	
	public ThreadHierarchy(ThreadHierarchy parent, CallPath callPath, int group, int channel){   // annotation (end) node
		mType = HierarchyType.ANNOTATION;
		mParent = parent;
		mCallPath = callPath;
		mGroup = group;
		mChannel = channel;
		mChildren = new ArrayList<ThreadHierarchy>();
	}
	
	private Analysis getAnalysis(){
		return getPD().getAnalysis();
	}
	
	public List<ThreadHierarchy> getChildren(){
		return mChildren;
	}
	
	/**
	 * Order is post-order: descendants come first and this node last.
	 */
	public List<ThreadHierarchy> getDescendants(){  // this node plus all children & children's children
		final List<ThreadHierarchy> children = new ArrayList<ThreadHierarchy>();
		for (ThreadHierarchy child : getChildren()){
			children.addAll(child.getDescendants());
		}
		children.add(this);		
		return children;
	}
	
	public ThreadHierarchy getRoot(){   // top of hierarchy
		ThreadHierarchy th = this;
		// Only the process node is the top of the chain. A detached non-process node would reach a
		// null parent here.
		while(!th.isProcess()){
			th = th.mParent;
		}
		return th;
	}
	
	public ThreadHierarchy getParent(){
		return mParent;
	}
	
	/**
	 * Group and annotation nodes return 0 until setID is called.
	 */
	public int getID(){ // process or thread id, otherwise the assigned id
		if ((mType == HierarchyType.PROCESS) || (mType == HierarchyType.THREAD))  
			return mCallPath.getID();
		else
			return mUID;
	}
	
	public void setID(int ID){
		mUID = ID;
	}
	
	public ProcessData getPD(){
		final ThreadHierarchy parent = mParent;		
		if (mType == HierarchyType.PROCESS)
			return  mPD;
		else
			return parent.getPD();
	}
	
	public boolean isProcess(){
		if (mType == HierarchyType.PROCESS)
			return true;
		else return false;
	}
	
	public boolean isThread(){
		if (mType == HierarchyType.THREAD)
			return true;
		else return false;
	}
	
	public boolean isGroup(){
		if (mType == HierarchyType.GROUP)
			return true;
		else return false;
	}

	public boolean isAnnotation(){
		if (mType == HierarchyType.ANNOTATION)
			return true;
		else return false;
	}

	public HierarchyType getType(){
		return mType;
	}
	
	public boolean isSelected(){
		return mSelected;
	}
	
	public void setSelection(){
		mSelected = true;
	}
	
	public void clearSelection(){
		mSelected = false;
	}
	
	public void setSelectionAndAllChildren(){
		setSelection();
		for (ThreadHierarchy th : mChildren)
			th.setSelectionAndAllChildren();
	}
	
	public void clearSelectionAndAllChildren(){		
		clearSelection();
		for (ThreadHierarchy th : mChildren)
			th.clearSelectionAndAllChildren();
	}
	
	public int numberOfChildren(){
		return mChildren.size();
	}
	
	/**
	 * Unlike getDescendants, this count excludes the node itself.
	 */
	public int numberOfDescendants(){
		int numChildren = numberOfChildren();
		for (ThreadHierarchy th : mChildren){
			numChildren += th.numberOfDescendants();
		}
		return numChildren;		
	}
	
	/**
	 * Zero descendants means no thread, group or channel node was created below this one.
	 */
	public boolean isSingleThreadedWithNoAnnotations(){
		if (numberOfDescendants() == 0)
			return true;
		else
			return false;
	}
	
	public String getName(){
		String name;
		if ((mType == HierarchyType.THREAD) || (mType == HierarchyType.PROCESS)){
			if (mCallPath != null)
				name = mCallPath.getName();
			else
				name = "";
		} else if (mType == HierarchyType.GROUP)
			name = getAnalysis().getAnnotationDataStructure().getGroupName(mCallPath.getID(), mGroup);
		else
			name = getAnalysis().getAnnotationDataStructure().getChannelName(mCallPath.getID(), mChannel);
		return name;
	}

	public int getGroup(){
		return mGroup;
	}
	
	public int getChannel(){
		return mChannel;
	}

	// builds scheduler data for this node if it is a thread or process
	public ThreadData getSchedulerData(){
		if ((mType == HierarchyType.THREAD) || (mType == HierarchyType.PROCESS)){
			int percentage;
			int bestCoreOccurrence;
			int thisThreadCore;
			boolean active = false;
			int i;
	
			final Threads threads = getPD().getThreads();
			int start = Math.max(0, getPD().getStart());
			int stop = Math.min(threads.getSize(), getPD().getStop());
			final ThreadData threadData;
			// The number of slots is counted from the unclamped start, with both ends inclusive.
			final int size = stop-getPD().getStart()+1;
			if (size > 0){   // make sure we have at least one slot
	
				final int threadPercentage[] = new int[size];
				final int bestCoreIndex[] = new int[size];
				final int termination[] = new int[size];
				final int cluster[] = new int[size];
				final int clusterCpuID[] = new int[size];
				
				for (i=start; i<=stop; i++){  // build thread/percentage/coreID arrays
					percentage = 0;
					bestCoreOccurrence = 0;
					thisThreadCore = 0;
					int stateValue = 0;
					TIntArrayList values;
	
					final Map<CallPath,TIntArrayList> data = threads.getData(i, false);
					if (data != null) {
						if (mType == HierarchyType.PROCESS){
							// need summary for process
	
							// iterate over all threads within process
							final List<CallPath> children = mCallPath.getChildren();
							final TIntIntHashMap corePercentage = new TIntIntHashMap();   // array of core percentages from all threads within process
							for (CallPath one : children){   // iterate over all threads
								if ((values = data.get(one)) != null){
									for (final int value : values.toNativeArray()){   // iterate over all cpu values for current thread
										// Each value packs three fields: bits 0–15 are the
										// percentage, bits 16–23 a wait code and bits 24–31 the
										// CPU number. For example, 0x02030500 gives CPU 2, wait
										// code 3 and percentage 0x0500 = 1280. The unsigned shift
										// keeps the CPU number non-negative when the top bit is
										// set.
										final int threadPercentageInCPU = value & 0xFFFF;       	 // 2 LSBytes define percentage
										final int usbID = value >>> 24;							 // 1 MSByte defined CPU #
										final int waitCode = (value >> 16) & 0xFF;
										// Any thread running in the slot clears the state.
										// Otherwise the process keeps the largest wait code seen
										// among its threads.
										if (threadPercentageInCPU > 0){
											stateValue = 0;
										} else if (waitCode > stateValue){
											stateValue = waitCode;
										}
										corePercentage.adjustOrPutValue(usbID, threadPercentageInCPU, threadPercentageInCPU);
										// The process counts as active once any of its threads has
										// data in the slot.
										if (!active)
											active = data.containsKey(one);
									}
								}
							}
							int[] cores = corePercentage.keys();
							bestCoreOccurrence = 0;
							// Cores are visited in ascending order and replaced only on a strictly
							// larger value, so a tie picks the lowest core number.
							Arrays.sort(cores);
							for (int core : cores){
								final int value = corePercentage.get(core);
								percentage += value;
								if (value > bestCoreOccurrence){
									bestCoreOccurrence = value;
									thisThreadCore = core;
								}
							}
						} else {  // single thread
	
							// build data arrays   
							values = data.get(mCallPath);
							if (values != null){
								for (final int value : values.toNativeArray()){
									final int threadPercentageInCPU = value & 0xFFFF;       	 // 2 LSBytes define percentage
									final int usbID = value >>> 24;							 // 1 MSByte defined CPU #
									final int waitCode = (value >> 16) & 0xFF;
									percentage += threadPercentageInCPU;
									if (threadPercentageInCPU > bestCoreOccurrence){
										bestCoreOccurrence = threadPercentageInCPU;
										thisThreadCore = usbID;
									}
									
									stateValue = waitCode;
									active = data.containsKey(mCallPath);
								}
							}
						}
					}
	
					// Worked example: 4 cores with a summed value of 20000 gives 20000 / 4 / 100 =
					// 50. A small non-zero sum that rounds down to 0 is forced to 1, so a slot
					// where the node ran is never shown as idle.
					if (percentage > 0){
						percentage /= getPD().getCores();   // need to average percentage for all CPU's to find the average percentage for the process
						percentage /= 100;					// adjusting per core info to be per process percentage
						if (percentage == 0)
							percentage = 1;					// avoid 0% when running on multiple cores
						// Each slot is encoded one of three ways. Running has a percentage above
						// 0. Active but not on a core has percentage 0 and termination holding the
						// wait code. Not present has -1 everywhere.
						threadPercentage[i-start] = percentage;
						termination[i-start] = 0;
						bestCoreIndex[i-start] = thisThreadCore;
						cluster[i-start] = getAnalysis().getClusterID(thisThreadCore);
						clusterCpuID[i-start] = getAnalysis().getClusterBaselinedCoreID(thisThreadCore);
						active = false;
	
					} else if (active){  // still active, but not on any core in the current slot
						threadPercentage[i-start] = 0;
						termination[i-start] = stateValue;
						bestCoreIndex[i-start] = -1;
						cluster[i-start] = -1;
						clusterCpuID[i-start] = -1;
						// Active is reset after one idle slot, so a following slot without data is
						// marked as done.
						active = false;
	
					} else {  // thread is done
						threadPercentage[i-start] = -1;
						termination[i-start] = -1;
						bestCoreIndex[i-start] = -1;
						cluster[i-start] = -1;
						clusterCpuID[i-start] = -1;
					}
				}
				// Called once after all slots are read.
				threads.cleanup();
				threadData = new ThreadData(threadPercentage, termination, bestCoreIndex, cluster, clusterCpuID);
			}
			else
				threadData = new ThreadData();  // no data in current snap shot
			return threadData;
		}
		else {
			// Group and annotation nodes have no scheduler data.
			return null; // only process/thread get scheduler data
		}
	}

	public List<ThreadAnnotation> getData(){   // all annotations that are located under this node
		if (mType == HierarchyType.GROUP)
			return getGroupData();
		else if (mType == HierarchyType.ANNOTATION) 
			return getAnnotatedData();
		else 
			return new ArrayList<ThreadAnnotation>();  // should not happen!
	}
	
	private List<ThreadAnnotation> getGroupData(){   // all annotations that are located under this node
		final int start = getPD().getStart();
		final int rangeStop = getPD().getStop();
		final int stop = Math.min(getPD().getThreads().getSize(), getPD().getStop());
		final int end = stop-start+1;
		int id = 1;
		List<ThreadAnnotation> groupData = new ArrayList<ThreadAnnotation>();
		for (int index=0; index<end; index++){  // build annotations for each position 
			// ProcessData is shared, so narrowing its range to one slot affects every reader until
			// the range is restored below.
			getPD().setRange(index+start, index+start);  // doing one slot at a time - reverting to original range afterward
			for (ThreadHierarchy th : getChildren()){  // need to combine all channel data
				List<ThreadAnnotation> ta = th.getAnnotatedData();
				if ((ta != null) && (ta.get(0) != null)){
					// A list size equal to index means this slot has no entry yet.
					if (groupData.size() == index){  // first
						// A copy is stored because the entry is changed in place when later
						// channels are merged into it.
						ThreadAnnotation duplicate = new ThreadAnnotation(ta.get(0).color, ta.get(0).description, id, ta.get(0).isStartFrame, ta.get(0).isEndFrame); //  duplicate to avoid overwritting cached data
						groupData.add(duplicate);   // make a duplicate to avoid overwriting the existing data
					}
					else {  // need to combine with existing data
						ThreadAnnotation current = groupData.get(index);
						// When several channels overlap in one slot, the merged entry is drawn
						// gray with no description. Its frame flags are the OR of all the
						// channels.
						current.color = ViColor.midGrayColor();
						current.description = "";
						current.isStartFrame |= ta.get(0).isStartFrame;
						current.isEndFrame |= ta.get(0).isEndFrame;
					}
				}
			}
			// A null placeholder keeps list position equal to slot offset from start.
			if (groupData.size() == index){  // only put null in if no valid data from hierarchy was found
				groupData.add(null);
			}
			// Ids begin at 1 and are pre-incremented on each start frame, so the first frame gets
			// id 2, matching getAnnotatedData.
			if ((groupData.get(index) != null) && (groupData.get(index).isStartFrame))
				groupData.get(index).id = ++id;						
		}
		getPD().setRange(start, rangeStop);   // restore range
		return groupData;
	}
	
	private List<ThreadAnnotation> getAnnotatedData(){   // all annotations that are located under this node
		final List<ThreadAnnotation> data = new ArrayList<ThreadAnnotation>();
		int id = 1;
		final int stop = Math.min(getPD().getThreads().getSize(), getPD().getStop());
		final int start = getPD().getStart();
		if (stop < start)  // empty range window
			return data;
		// One block per slot from start to stop inclusive, so the returned list lines up with slot
		// offsets. A slot with no data for this channel yields null.
		final List<Map<CallPath, AnnotationTimesliceData>> groupData = getPD().getAnnotations().getDataBlocks(start, stop-start+1);
		for (Map<CallPath, AnnotationTimesliceData> one : groupData){
			AnnotationTimesliceData current;
			ThreadAnnotation ta;
			if (one != null)
				current = one.get(mCallPath);
			else 
				current = null;
			if ((current != null) && (current.hasChannel(mChannel))){
				// The id changes at each start frame, so consecutive slots of one frame share an
				// id.
				if (current.isStartFrame(mChannel))
					id++;
				final ViColor color = new ViColor(current.getRGB(mChannel).red, current.getRGB(mChannel).green, current.getRGB(mChannel).blue);
				ta = new ThreadAnnotation(color, current.toString(mChannel, ", "), id, current.isStartFrame(mChannel), current.isEndFrame(mChannel));
				data.add(ta);
			}
			else
				data.add(null);
		}
		return data;
	}	


	// returns summary info on all annotations under this node
	public List<AnnotationSummary> getSummaryData(int slot){
		if (mType == HierarchyType.GROUP)
			return getGroupSummary(slot);
		else if (mType == HierarchyType.ANNOTATION) 
			return getAnnotationSummary(slot);
		else 
			return new ArrayList<AnnotationSummary>();  // should not happen!
	}
	
	private List<AnnotationSummary> getGroupSummary(int slot){
		// Returns null for a non-group node. getSummaryData only calls this for groups.
		if (mType != HierarchyType.GROUP) return null;

		List<AnnotationSummary> summaries = new ArrayList<AnnotationSummary>();
		List<ThreadHierarchy> children = getChildren();
		for (ThreadHierarchy child : children){
			// A group's summary is the labels of all its channels, concatenated in child order.
			summaries.addAll(child.getAnnotationSummary(slot));
		}
		return summaries;
	}
	
	private List<AnnotationSummary> getAnnotationSummary(int slot){
		if (mType != HierarchyType.ANNOTATION) return null;
		
		List<AnnotationSummary> summaries = new ArrayList<AnnotationSummary>();
		final Map<CallPath, AnnotationTimesliceData> hashData = getPD().getAnnotations().getData(slot);
		if (hashData != null){
			final AnnotationTimesliceData data = hashData.get(mCallPath);
			
			if ((data != null) && (data.hasChannel(mChannel))){
				List<RGBString> labels = data.getLabels(mChannel);
				for (RGBString label : labels){
					AnnotationSummary summary = new AnnotationSummary(label.toString(), new ViColor(label.getRGB()));
					summaries.add(summary);
				}
			}
		}
		return summaries;
	}
}
