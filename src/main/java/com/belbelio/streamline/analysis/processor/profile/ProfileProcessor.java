package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingPerChannelReader;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingReader;
import com.belbelio.streamline.analysis.database.api.profiling.IProfileSource;
import com.belbelio.streamline.analysis.database.api.profiling.ProfileDataPoint;
import com.belbelio.streamline.analysis.gator.BacktraceProcessing;
import com.belbelio.streamline.analysis.model.FunctionRecord;
import com.belbelio.streamline.analysis.model.IFunctionRecord;
import com.belbelio.streamline.analysis.model.IMonotonicRawToVmTimestamp;
import com.belbelio.streamline.analysis.model.ImageRecord;
import com.belbelio.streamline.analysis.model.ImageRecordMap;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.elfdwarf.UnsignedUtil;
import com.belbelio.streamline.protocol.misc.ApkEntries;
import com.belbelio.streamline.protocol.misc.ApkEntry;
import com.belbelio.streamline.protocol.misc.ApkEntryUtility;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjLongPair;
import com.belbelio.utils.function.IThrowingFunction;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ProfileProcessor
	implements
	IProfileProcessor
{
	private class Visitor
		implements
		IAnalysisCodeProfilingPerChannelReader.IValueVisitor
	{
		/**
		 * Packaging up the result of mapping a PC address to an image
		 */
		private record ImageMapping(@Nullable IExecutablePath executablePath, long offset, JITDumpStateBuilder.@Nullable JITCodeMapping jitMapping,
									@Nullable ImageNameAndPath imageNameAndPath)
		{
		}

		/**
		 * Packaging up the result of mapping an PC to a function
		 */
		private record FunctionMapping(@Nullable IFunctionRecord itemToInsert, long offsetToInsert)
		{
		}

		/**
		 * Maps a PC address to an image
		 */
		@SuppressWarnings("null")
		private static ImageMapping mapImage(@NonNull AttachedApkEntries attachedApkEntries,
											 @Nullable List<JITDumpStateBuilder.@NonNull JITDumpState> jitDumps, long vmTimestamp, int rawPid,
											 final boolean appTracingMode, @Nullable IExecutablePath executablePath, long offset)
		{
			// A stack address has no image and offset -1. getPlaceholderFunctionRecordFor returns
			// null for it, so unless imageRecordMap resolves it, the frame is dropped during
			// pruning.
			if (executablePath != null && executablePath.getFullPath().equals("[stack]")) {
				return new ImageMapping(null, -1, null, null);
			}
			// this is the typical path for an ELF file, or a symbol on a remote device
			else if (executablePath != null) {
				// The APK lookup is only tried when APKs are attached, the base name is an APK,
				// and no entry is named yet.
				if (attachedApkEntries.hasApksAttached() && ApkEntryUtility.isApkName(executablePath.getBaseName()) && executablePath.getEntryPath() == null) {
					ApkEntries apkEntries = ApkEntryUtility.findZipFileByExecutablePath(executablePath, attachedApkEntries, appTracingMode);
					// translate an offset within the apk into the entry it falls in
					if (apkEntries != null) {
						ApkEntry result = apkEntries.findEntryByOffset(offset, 0x4);
						if (result != null) {
							// Makes the offset relative to the entry. Example: base 0x1000 and
							// offset 0x1234 give 0x234.
							offset -= result.baseOffset;
							executablePath = IExecutablePath.createFromZipEntry(result.zipFileName, result.entryName);
						}
					}
				}
				return new ImageMapping(executablePath, offset, null, new ImageNameAndPath(executablePath));
			}
			else {
				if (jitDumps != null) {
					// no image, so try to identify JITted code
					for (JITDumpStateBuilder.JITDumpState jitState : jitDumps) {
						// The first JIT dump that maps the address wins; the offset becomes
						// relative to the JIT code address.
						JITDumpStateBuilder.@Nullable JITCodeMapping jitMap = jitState.mapAddress(rawPid, vmTimestamp, offset);
						if (jitMap != null) {
							offset -= jitMap.address;
							return new ImageMapping(executablePath, offset, jitMap, null);
						}
					}
					// If we didn't map it, return it as unmapped
				}
				// An unmapped address keeps its raw offset and has no image.
				return new ImageMapping(executablePath, offset, null, null);
			}
		}

		/**
		 * Receives the progress percentage
		 */
		private final @NonNull IntConsumer progressConsumer;
		/**
		 * Functor used to consume samples
		 */
		private final @NonNull ISampleConsumer sampleConsumer;

		public Visitor(@NonNull IntConsumer progressConsumer, @NonNull ISampleConsumer sampleConsumer)
		{
			this.progressConsumer = progressConsumer;
			this.sampleConsumer = sampleConsumer;
		}

		/**
		 * Process a backtrace entry
		 *
		 * @throws IOException On any IO error
		 */
		@Override
		public boolean backtrace(long time, @NonNull ProfileDataPoint dataPoint, int utid, @Nullable IExecutablePath @NonNull [] offsetExecutablePaths,
								 long @NonNull [] offsets, long count, @Nullable ObjLongPair<@Nullable IExecutablePath> previousSample) throws IOException, InterruptedException
		{
			UniqueThread thread = findThreadByUtid.apply(utid);
			final UniqueProcess upid = thread.getProcess();
			final @NonNull String application = upid.getNonUid().getNameOrUnresolved();
			@Nullable
			ImageNameAndPath[] imageNames = new ImageNameAndPath[offsetExecutablePaths.length];
			@SuppressWarnings("null")
			JITDumpStateBuilder.@Nullable JITCodeMapping[] jittedCodeMappings = new JITDumpStateBuilder.JITCodeMapping[offsetExecutablePaths.length];;

			long vmUID = thread.nonUid.getId().vmUID;
			int rawPid = upid.nonUid.getId().id;
			@Nullable
			List<JITDumpStateBuilder.@NonNull JITDumpState> jitDumps = jitdumpFilesByPid.apply(rawPid);
			// Throws AssertionError if this VM has no adjuster.
			long vmTimestamp = mapTimestampToVm(vmUID, time);
			final boolean appTracingMode = isAppTracingMode.test(vmUID);

			for (int i = 0; i < offsetExecutablePaths.length; i++) {
				ImageMapping mapping = mapImage(attachedApkEntries, jitDumps, vmTimestamp, rawPid, appTracingMode, offsetExecutablePaths[i], offsets[i]);
				// The caller's arrays are overwritten with the remapped paths and offsets.
				offsetExecutablePaths[i] = mapping.executablePath();
				offsets[i] = mapping.offset();
				jittedCodeMappings[i] = mapping.jitMapping();
				imageNames[i] = mapping.imageNameAndPath();
			}

			// Progress is reported before the cancel check, so the final value may exceed 100.
			// Example: time 2.5e9 of 1e10 ns gives 25.
			progressConsumer.accept((int) (time * 100 / durationInNanoseconds));
			// Returning false ends the read loop in processDatabase.
			if (time > durationInNanoseconds) {
				// Cancel as we've raced to the end
				return false;
			}

			// resolve the functions for each PC address
			@SuppressWarnings("null")
			int @NonNull [] functionsImageIndex = new int[imageNames.length];
			@Nullable
			@SuppressWarnings("null")
			IFunctionRecord[] functions = new IFunctionRecord[imageNames.length];
			int pruneFunctionsIndex = 0;
			int indexOfInsertedLr = -1;

			for (int i = 0; i < imageNames.length; i++) {
				FunctionMapping mappedFunction = mapFunction(application, vmUID, imageNames[i], offsets[i], jittedCodeMappings[i]);
				IFunctionRecord itemToInsert = mappedFunction.itemToInsert;
				long offsetToInsert = mappedFunction.offsetToInsert;

				// skip consecutive entries of the same unknown
				if (itemToInsert != null) {
					// A frame is kept if it is the first kept frame, if it is known, or if it is a
					// different record from the last kept one. Records are compared by reference.
					// Example: U, U, F, U becomes U, F, U.
					if (pruneFunctionsIndex == 0 || !itemToInsert.isUnknown()
							|| functions[pruneFunctionsIndex - 1] != itemToInsert) {
						// Remembers where raw frame 1 ended up after pruning. It stays -1 if frame
						// 1 was dropped. The PERF fixup only acts when this is exactly 1, which
						// means frames 0 and 1 both survived as separate entries.
						if (i == 1) {
							indexOfInsertedLr = pruneFunctionsIndex;
						}
						functionsImageIndex[pruneFunctionsIndex] = i;
						functions[pruneFunctionsIndex] = itemToInsert;
						// This compacts offsets in place. That is possible because
						// pruneFunctionsIndex never exceeds i, so only slots already read are
						// overwritten. Slots past pruneFunctionsIndex keep stale values, and
						// functionsImageIndex maps each kept entry back to its original image
						// index.
						offsets[pruneFunctionsIndex] = offsetToInsert;
						++pruneFunctionsIndex;
					}
				}
			}

			// trim the array to the entries kept above
			@Nullable
			@SuppressWarnings("null")
			IFunctionRecord[] functionsToUse;
			if (pruneFunctionsIndex < functions.length) {
				@Nullable
				@SuppressWarnings("null")
				IFunctionRecord[] fr = new IFunctionRecord[pruneFunctionsIndex];
				System.arraycopy(functions, 0, fr, 0, pruneFunctionsIndex);
				functionsToUse = fr;
			}
			else {
				functionsToUse = functions;
			}

			// only keep the sample if its first function matches the previous sample's function
			if (previousSample != null) {
				// With a previous sample, an empty backtrace is skipped, not recorded as unknown.
				// Returning true keeps reading.
				if (functionsToUse.length == 0) {
					return true;
				}

				ImageMapping imageMapping = mapImage(attachedApkEntries, jitDumps, vmTimestamp, rawPid, appTracingMode, previousSample.first, previousSample.second);
				FunctionMapping functionMapping = mapFunction(application, vmUID, imageMapping.imageNameAndPath, imageMapping.offset, imageMapping.jitMapping);

				// The sample is recorded only when its innermost kept function equals the one
				// resolved from the previous sample's path and offset.
				if (!NullChecking.equalsNullable(functionsToUse[0], functionMapping.itemToInsert)) {
					return true;
				}
			}

			CallpathLink threadLink = getThread(dataPoint.event.getSource(), thread);
			if (functionsToUse.length > 0) {
				backtraceKnown(time, thread, application, threadLink, imageNames, functionsToUse, functionsImageIndex, offsets,
						dataPoint, indexOfInsertedLr, count);
			}
			else {
				backtraceUnknown(time, application, threadLink, imageNames, dataPoint, count);
			}
			return true;
		}

		/**
		 * Process functions where we have known function records
		 */
		private void backtraceKnown(long time, final UniqueThread thread, @NonNull final String application, CallpathLink threadLink,
									final @Nullable ImageNameAndPath @NonNull [] imageNames,
									@Nullable final IFunctionRecord @NonNull [] functions, final int @NonNull [] functionsImageIndex,
									final long @NonNull [] offsets, @NonNull final ProfileDataPoint dataPoint, final int indexOfInsertedLr,
									long count) throws IOException
		{
			CallpathLink link = threadLink;
			long offset;

			@SuppressWarnings("null")
			@NonNull
			IFunctionRecord function0;

			// fixup the backtrace
			if (isEABI(application) && backtraceProcessing == BacktraceProcessing.GATOR) {
				function0 = NullChecking.neverNull(functions[0]);
				FunctionHeaderFooter fhf = functionMap.apply(function0);
				if (fhf != null) {
					// A frame header of 0 keeps only frame 0; every caller frame is cleared.
					if (fhf.getFrameHeader() == 0) {
						for (int i = 1; i < functions.length; ++i) {
							offsets[i] = -1;
							functions[i] = null;
						}
					}
					else if (fhf.isARM64()) {
						backtrace_v8(functions, offsets, fhf);
					}
					else {
						backtrace_v7(functions, offsets, fhf);
					}
				}
			}
			else if (backtraceProcessing == BacktraceProcessing.PERF) {
				function0 = NullChecking.neverNull(functions[0]);
				if (indexOfInsertedLr == 1 && !function0.isUnknown()) {
					FunctionHeaderFooter fhf = functionMap.apply(function0);
					if (fhf == null || fhf.getFrameHeader() == 0) {
						// backtraces include a duplicate address of
						// frame 0 and the stored LR? kill the stored LR
						if ((functions.length > 1 && NullChecking.equalsNullable(functions[0], functions[1])) ||
								(functions.length > 2 && NullChecking.equalsNullable(functions[1], functions[2]))) {
							offsets[indexOfInsertedLr] = -1;
							functions[indexOfInsertedLr] = null;
						}
					}
					else if (fhf.isARM64()) {
						backtrace_v8(functions, offsets, fhf);
					}
					else {
						backtrace_v7(functions, offsets, fhf);
					}
				}
			}

			// find the first known function; if it is a leaf frame,
			// the frames before it are dropped below
			int leafIndex = -1;
			@Nullable
			IFunctionRecord function;
			// Only the first known function is checked for being a leaf. The loop stops there
			// whether or not it is one.
			for (int i = 0; i < functions.length; i++) {
				function = functions[i];
				if (function != null && !function.isUnknown()) {
					FunctionHeaderFooter fhf = functionMap.apply(function);
					if (fhf != null && fhf.isFrameLeaf()) {
						leafIndex = i;
					}
					break;
				}
			}

			boolean foundMain = false;
			// A thread whose non-UID equals its process's non-UID is treated as the main thread.
			boolean isMainThread = thread.process.nonUid.equals(thread.nonUid);
			int appImageIndex1 = -1;
			int appImageIndex2 = -1;
			int libCImageIndex = -1;
			int libPthreadIndex = -1;

			// scan the backtrace for start_thread/main and locate the important frames for various thread types
			for (int i = 0; i < functions.length; ++i) {
				// Frames before the leaf index are killed. When filtering is on, frames after main
				// or start_thread are killed too. The top frame itself is kept because of the
				// continue. With leafIndex -1 and filtering off, every frame is kept.
				if (!foundMain && i >= leafIndex) {
					if (filterCallPaths) {
						function = functions[i];
						if (function != null && isMainThread && "main".equals(function.getName())) {
							// main is the top frame
							foundMain = true;
							continue;
						}
						else if (function != null && !isMainThread && "start_thread".equals(function.getName())) {
							// start_thread is the top frame
							foundMain = true;
							continue;
						}
						else if (function != null) {
							// record some indicator frames, to calculate possible main location.
							int imageIndex = functionsImageIndex[i];
							ImageNameAndPath image = imageNames[imageIndex];
							if (image != null) {
								// Tracks the last two application-image frames and the last libc
								// frame. Any other image resets all three, so the pattern must be
								// unbroken.
								if (isMainThread) {
									if (image.baseName.equals(application)) {
										appImageIndex1 = appImageIndex2;
										appImageIndex2 = i;
									}
									else if (image.baseName.startsWith("libc.so") || image.baseName.matches("libc-.+\\.so.*")) {
										libCImageIndex = i;
									}
									else {
										appImageIndex1 = -1;
										appImageIndex2 = -1;
										libCImageIndex = -1;
									}
								}
								if (!isMainThread) {
									if (image.baseName.startsWith("libc.so") || image.baseName.matches("libc-.+\\.so.*")) {
										libCImageIndex = i;
									}
									else if (image.baseName.startsWith("libpthread.so") || image.baseName.matches("libpthread-.+\\.so.*")) {
										libPthreadIndex = i;
									}
									else {
										libCImageIndex = -1;
										libPthreadIndex = -1;
									}
								}
							}
						}
					}
					// good frame!
					continue;
				}
				// kill the function if we're before the leaf or after main
				offsets[i] = -1;
				functions[i] = null;
			}

			// determine if we can use the heuristics potentially built above
			boolean mainThreadHeuristicValid = isMainThread && !foundMain && appImageIndex1 >= 0 && libCImageIndex >= 0 && appImageIndex1 < libCImageIndex && (libCImageIndex < appImageIndex2 || appImageIndex2 < 0);
			// For child threads the tree starts just below the libpthread frame. That frame and
			// everything outside it are left out. Index 0 is rejected because there would be
			// nothing below it.
			boolean childThreadHueristicValid = !isMainThread && !foundMain && libPthreadIndex > 0;
			int fromIndex = mainThreadHeuristicValid ? appImageIndex1 : (childThreadHueristicValid ? libPthreadIndex - 1 : functions.length - 1);

			// convert the backtrace into the calltree
			for (int i = fromIndex; i >= 0; --i) {
				function = functions[i];
				if (function != null) {
					link = link.findOrAddChild(getCallpathIdSupplier(dataPoint.event.getSource()), function.getID());
				}
			}

			// The first non-null entry is the innermost surviving frame. It alone receives the
			// sample and its instruction; the method returns after one sample.
			for (int i = 0; i < functions.length; i++) {
				function = functions[i];
				if (function != null) {
					offset = offsets[i];
					@Nullable
					Integer instruction;

					// attribute the PC to the first remaining function
					FunctionHeaderFooter fhf = functionMap.apply(function);
					if (fhf != null) {
						instruction = fhf.getInstructionId(offset);
					}
					else {
						instruction = null;
					}
					sampleConsumer.consumeSample(time, dataPoint, link.getID(), instruction, count);
					return;
				}
			}

			// we couldn't produce a mapping, possibly the stack was entirely filtered out
			backtraceUnknown(time, application, threadLink, imageNames, dataPoint, count);
		}

		/**
		 * Process a backtrace where all we have is unknown functions.
		 *
		 * @param time The current timestamp.
		 * @param application The name application running.
		 * @param link The current call graph link.
		 * @param imageNameAndPairs The image name / binary name.
		 * @param dataPoint The current data point.
		 * @throws IOException If we fail to create a function record.
		 */
		private void backtraceUnknown(long time, @NonNull String application, @NonNull CallpathLink link, final @Nullable ImageNameAndPath @NonNull [] imageNameAndPairs, @NonNull ProfileDataPoint dataPoint, long count)
				throws IOException
		{
			// scan from the top of the stack until we find a valid name for the unknown symbols, otherwise revert to the application name
			String imageName = application;
			for (@Nullable
			ImageNameAndPath imageNameAndPair : imageNameAndPairs) {
				// Frames are scanned innermost first, and the first non-empty user-facing name is
				// used.
				String s = imageNameAndPair != null ? imageNameAndPair.makeUserFacingName() : null;
				if (s != null && !s.isEmpty()) {
					imageName = s;
					break;
				}
			}
			// Reached only when the application name is empty and no image gave a name.
			if (imageName.isEmpty()) {
				imageName = "unknown";
			}
			link = link.findOrAddChild(getCallpathIdSupplier(dataPoint.event.getSource()), getManufacturedFunctionID(imageName).getID());
			sampleConsumer.consumeSample(time, dataPoint, link.getID(), null, count);
		}

		/**
		 * Returns an anonymous function record matching the image, or null.
		 */
		@SuppressWarnings("null")
		private @Nullable IFunctionRecord getPlaceholderFunctionRecordFor(@Nullable ImageNameAndPath imageNameAndPath)
		{
			if (imageNameAndPath != null) {
				return getManufacturedFunctionID(imageNameAndPath.makeUserFacingName());
			}
			else {
				return null;
			}
		}

		/**
		 * Map the current offset/pc to a function
		 */
		private ProfileProcessor.Visitor.@NonNull FunctionMapping mapFunction(final @NonNull String application, long vmUID, @Nullable ImageNameAndPath imageNameAndPath, long originalOffset,
				JITDumpStateBuilder.@Nullable JITCodeMapping jittedCodeMapping) throws InterruptedException
		{
			// find a matching function from the image record map
			IFunctionRecord itemToInsert;
			long offsetToInsert;
			@Nullable
			@SuppressWarnings("null")
			ObjLongPair<@NonNull FunctionRecord> functionAndOffset = imageRecordMap.getFunction(vmUID, imageNameAndPath, originalOffset);

			// found the correct function record for the pc
			if (functionAndOffset != null) {
				itemToInsert = functionAndOffset.first;
				offsetToInsert = functionAndOffset.second;
			}
			// did not find but we have a jit mapping for it
			else if (jittedCodeMapping != null) {
				itemToInsert = getJITFunctionFor(application, jittedCodeMapping);
				offsetToInsert = originalOffset;
			}
			// create a placeholder
			else {
				itemToInsert = getPlaceholderFunctionRecordFor(imageNameAndPath);
				offsetToInsert = originalOffset;
			}

			return new ProfileProcessor.Visitor.FunctionMapping(itemToInsert, offsetToInsert);
		}
	}

	protected static final @NonNull String UNKNOWN_IMAGE_NAME = "unknown";
	/**
	 * The attached apk entries
	 */
	private final @NonNull AttachedApkEntries attachedApkEntries;
	/**
	 * Method of applying backtrace processing.
	 */
	private final @NonNull BacktraceProcessing backtraceProcessing;
	/**
	 * Specifies the global links to use per thread in the gui
	 */
	private final @NonNull Map<UniqueThread, CallpathLink> baseThreadMap;
	/**
	 * The total capture duration.
	 */
	private final long durationInNanoseconds;
	private final boolean filterCallPaths;
	/**
	 * Resolves a UTID into a unique thread.
	 */
	private final @NonNull IntFunction<@NonNull UniqueThread> findThreadByUtid;
	/**
	 * When generating the Calltree, this is the first id for entries excluding Threads (e.g. functions)
	 */
	private final int firstFunctionCallpathId;
	/**
	 * Meta-data about functions.
	 */
	private final @NonNull IThrowingFunction<@NonNull IFunctionRecord, @Nullable FunctionHeaderFooter, IOException> functionMap;
	/**
	 * The container for {@link com.belbelio.streamline.analysis.model.ImageRecord} objects.
	 */
	private final @NonNull ImageRecordMap imageRecordMap;
	/**
	 * Whether the VM with the given id is in application tracing mode
	 */
	private final @NonNull LongPredicate isAppTracingMode;

	/**
	 * Map of unique pid to JITDump files.  Used to translate JITTED PCs into functions.
	 */
	private final @NonNull IntFunction<@Nullable List<JITDumpStateBuilder.@NonNull JITDumpState>> jitdumpFilesByPid;
	/**
	 * Cache of JIT code mapping->function records.
	 */
	private final @NonNull Map<JITDumpStateBuilder.JITCodeMapping, @NonNull IFunctionRecord> jitFunctionRecordCache = new HashMap<>();
	/**
	 * For each {@link IProfileSource} holds the next callpath id to allocate.
	 */
	private final @NonNull TObjectIntMap<IProfileSource> nextCallpathIdBySource = new TObjectIntHashMap<>(10, 0.5f, 0);
	/**
	 * Specifies the thread links to use per thread for a give profile source
	 */
	private final @NonNull Map<@NonNull IProfileSource, @NonNull Map<UniqueThread, CallpathLink>> perSourceThreadMap = new HashMap<>();
	/**
	 * The current mapping of local timestamps to vm specific timestamps.
	 */
	private final @NonNull TLongObjectMap<? extends IMonotonicRawToVmTimestamp> perVmTimestampAdjustmentFactor;

	/**
	 * Constructor of {@link ProfileProcessor}.
	 *
	 * @param backtraceProcessing Method of applying backtrace processing.
	 * @param durationInNanoseconds Total duration of the capture.
	 * @param perVmTimestampAdjustmentFactor The global timestamp adjustment factor.
	 * @param threadLinks Command link to use per thread.
	 * @param functionMap The global function map.
	 * @param imageRecordMap The image map.
	 * @param attachedApkEntries The information about what APKs are available.
	 * @param isAppTracingMode Is the VM with the given ID App tracing mode.
	 * @param jitdumpFilesByPid Map of JIT dumps indexed by pid.
	 * @param findThreadByUtid Gets a UniqueThread for a given UTID.
	 * @param filterCallPaths Should callpath filtering be applied.
	 */
	public ProfileProcessor(@NonNull BacktraceProcessing backtraceProcessing,
							long durationInNanoseconds,
							@NonNull TLongObjectMap<? extends IMonotonicRawToVmTimestamp> perVmTimestampAdjustmentFactor,
							@NonNull Collection<@NonNull CallpathLink> threadLinks,
							@NonNull IThrowingFunction<@NonNull IFunctionRecord, @Nullable FunctionHeaderFooter, IOException> functionMap,
							@NonNull ImageRecordMap imageRecordMap,
							@NonNull AttachedApkEntries attachedApkEntries,
							@NonNull LongPredicate isAppTracingMode,
							@NonNull IntFunction<@Nullable List<JITDumpStateBuilder.@NonNull JITDumpState>> jitdumpFilesByPid,
							@NonNull IntFunction<@NonNull UniqueThread> findThreadByUtid,
							boolean filterCallPaths)
	{
		this.isAppTracingMode = isAppTracingMode;
		this.backtraceProcessing = backtraceProcessing;
		this.durationInNanoseconds = durationInNanoseconds;
		this.perVmTimestampAdjustmentFactor = perVmTimestampAdjustmentFactor;
		this.functionMap = functionMap;
		this.imageRecordMap = imageRecordMap;
		this.jitdumpFilesByPid = jitdumpFilesByPid;
		this.findThreadByUtid = findThreadByUtid;
		this.attachedApkEntries = attachedApkEntries;
		this.filterCallPaths = filterCallPaths;
		// Each thread link's ID is resolved as a UTID. Collectors.toMap throws
		// IllegalStateException if two links resolve to the same thread.
		baseThreadMap = threadLinks.stream().collect(Collectors.toMap(l -> (UniqueThread) findThreadByUtid.apply(l.getID()), l -> l));
		// Function callpath IDs start one past the largest ID in any thread link stack. Example:
		// max 41 gives 42; with no links it gives 1.
		firstFunctionCallpathId = threadLinks.stream().flatMap(CallpathLink::getStack).mapToInt(CallpathLink::getID).max().orElse(0) + 1;
	}

	@Override
	public @NonNull Stream<@NonNull CallpathLink> getCommonLinks()
	{
		// Thread links share parent links, so duplicates are removed.
		return baseThreadMap.values().stream().flatMap(CallpathLink::getStack).distinct();
	}

	@Override
	public @NonNull Map<@NonNull IProfileSource, @NonNull Stream<@NonNull CallpathLink>> getFunctionLinksBySource()
	{
		Map<@NonNull IProfileSource, @NonNull Stream<@NonNull CallpathLink>> result = new HashMap<>();
		perSourceThreadMap.entrySet().forEach(entry -> {
			IProfileSource source = entry.getKey();
			Map<UniqueThread, CallpathLink> threadToLink = entry.getValue();
			// Only function links below each source's thread links are returned.
			Stream<@NonNull CallpathLink> allLinks = threadToLink.values().stream().flatMap(CallpathLink::getFunctionChildrenRecursive);
			result.put(source, allLinks);
		});
		return result;
	}

	@Override
	public @NonNull ImageRecordMap getImageRecordMap()
	{
		return imageRecordMap;
	}

	@Override
	public void processDatabase(@NonNull IntConsumer progressConsumer, @NonNull IAnalysisCodeProfilingReader codeProfilingReader, @NonNull ISampleConsumer sampleConsumer)
			throws IOException, InterruptedException
	{
		// loop over the data (using a visitor to ensure we don't attempt to inspect the source)
		Visitor visitor = new Visitor(progressConsumer, sampleConsumer);
		IAnalysisCodeProfilingPerChannelReader.IValue nextValue;
		// A null value ends the data.
		while ((nextValue = codeProfilingReader.read()) != null) {
			AnalysisBase.checkInterrupted();
			if (!nextValue.accept(visitor)) {
				break;
			}
		}
	}

	private @NonNull IFunctionRecord createJITFunctionFor(@NonNull String application, JITDumpStateBuilder.@NonNull JITCodeMapping jittedCodeMapping) throws InterruptedException
	{
		// All JIT function records share this one image name.
		ImageRecord<?> imageRecord = imageRecordMap.getOrCreateImageRecord("<JITTED CODE>");
		return imageRecord.createJITFunctionRecordFor(jittedCodeMapping);
	}

	/**
	 * @param source The {@link IProfileSource} in use.
	 * @return Returns a supplier of callpath ids.
	 */
	private @NonNull IntSupplier getCallpathIdSupplier(@NonNull IProfileSource source)
	{
		// The first call for a source returns firstFunctionCallpathId, and each later call returns
		// one more. Each source counts separately, so IDs repeat across sources.
		return () -> nextCallpathIdBySource.adjustOrPutValue(source, 1, firstFunctionCallpathId);
	}

	/**
	 * @param application The name of the application.
	 * @param jittedCodeMapping The information about the mapping
	 * @return Returns a function record for the JITTED code
	 */
	private @NonNull IFunctionRecord getJITFunctionFor(@NonNull String application, JITDumpStateBuilder.@NonNull JITCodeMapping jittedCodeMapping) throws InterruptedException
	{
		// The cache is keyed by mapping, so each JIT mapping yields one record across all samples.
		IFunctionRecord result = jitFunctionRecordCache.get(jittedCodeMapping);
		if (result == null) {
			result = createJITFunctionFor(application, jittedCodeMapping);
			jitFunctionRecordCache.put(jittedCodeMapping, result);
		}
		return result;
	}

	@SuppressWarnings("null")
	private @NonNull IFunctionRecord getManufacturedFunctionID(@NonNull String imageName)
	{
		ImageRecord<?> imageRecord = imageRecordMap.getOrCreateImageRecord(imageName);
		return imageRecord.createUnknownFunctionRecord(imageName);
	}

	/**
	 * Recasts a thread command link into a thread command link specialized for the given source
	 *
	 * @param source The source we're generating the gui data for.
	 * @param thread The thread command link.
	 * @return Returns the thread command link.
	 */
	private @NonNull CallpathLink getThread(@NonNull IProfileSource source, @NonNull UniqueThread thread)
	{
		// Each source gets its own thread links, created once from the base links' parents. The
		// thread must be in the base map, or neverNull fails.
		Map<UniqueThread, CallpathLink> threadMap = perSourceThreadMap.computeIfAbsent(source, k -> baseThreadMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> {
			CallpathLink link = NullChecking.neverNull(e.getValue());
			return CallpathLink.createForThread((CallpathLink) NullChecking.neverNull(link.getParent()), e.getKey());
		})));
		return NullChecking.neverNull(threadMap.get(thread));
	}

	/**
	 * Adjusts the supplied timestamp.
	 *
	 * @param vmUID The id of the VM where the timestamp was sourced.
	 * @param globalTimestamp The timestamp in the local monotonic raw domain.
	 * @return Returns the time as measured by the VM.
	 * @throws AssertionError If no adjustment factor is present for the VM.
	 */
	private long mapTimestampToVm(long vmUID, long globalTimestamp)
	{
		IMonotonicRawToVmTimestamp adjuster = perVmTimestampAdjustmentFactor.get(vmUID);
		if (adjuster != null) {
			return adjuster.toVmTimestamp(globalTimestamp);
		}
		else {
			// Thrown directly, so it fires whether or not assertions are enabled.
			throw new AssertionError("Missing timestamp adjuster for VM " + vmUID);
		}
	}

	private static void backtrace_v7(@Nullable final IFunctionRecord @NonNull [] functions, final long[] offsets, FunctionHeaderFooter fhf)
	{
		long headerLimit = fhf.getFrameHeader();
		long footerLimit = fhf.getFrameFooter();
		boolean leaf = fhf.isFrameLeaf();
		long offset = offsets[0];

		if (leaf) {
			// past the header
			if (!UnsignedUtil.lessOrEqualTo(offset, headerLimit)) {
				// in the function footer
				if (UnsignedUtil.greaterThan(offset, footerLimit)) {
					// chop the function from index 0
					if (functions.length > 1) {
						// Frame 0 is only cleared when another frame remains to take the sample.
						offsets[0] = -1;
						functions[0] = null;
					}
				}
				// else chop the lr from index 2
				else if (functions.length > 2) {
					// For a leaf inside the body, index 2 is the entry that gets dropped; for a
					// non-leaf it is index 1.
					offsets[2] = -1;
					functions[2] = null;
				}
			}
		}
		else {
			// past the header
			if (!UnsignedUtil.lessOrEqualTo(offset, headerLimit)) {
				// in the function footer
				if (UnsignedUtil.greaterThan(offset, footerLimit)) {
					// chop the function from index 0
					if (functions.length > 1) {
						offsets[0] = -1;
						functions[0] = null;
					}
				}
				// else chop the lr from index 1
				else if (functions.length > 1) {
					offsets[1] = -1;
					functions[1] = null;
				}
			}
		}
	}

	private static void backtrace_v8(@Nullable final IFunctionRecord @NonNull [] functions, final long[] offsets, FunctionHeaderFooter fhf)
	{
		long headerLimit = fhf.getFrameHeader();
		long footerStart = fhf.getFrameFooterStart();
		long footerEnd = fhf.getFrameFooter();
		boolean leaf = fhf.isFrameLeaf();
		long offset = offsets[0];

		// leaf frames are left untouched
		if (!leaf) {
			// past the header
			if (UnsignedUtil.greaterThan(offset, headerLimit)) {
				// main body (or no footer information): drop the lr
				if (UnsignedUtil.lessOrEqualTo(offset, footerStart)
						|| UnsignedUtil.greaterThan(offset, footerEnd)
						|| (footerStart == 0 && footerEnd == -1)) {
					if (functions.length > 1) {
						offsets[1] = -1;
						functions[1] = null;
					}
				}
			}
		}
	}

	/**
	 * Checks if this is EABI or not.
	 *
	 * @param symbol The symbol to check (typically the application)
	 * @return Returns <code>true</code> if it is EABI unwinding. Returns <code>false</code> otherwise.
	 */
	private static boolean isEABI(final @NonNull String symbol)
	{
		// Every non-kernel symbol counts as EABI.
		return !ImageRecordMap.isKernel(symbol);
	}
}
