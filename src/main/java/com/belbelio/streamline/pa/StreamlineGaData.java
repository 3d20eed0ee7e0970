package com.belbelio.streamline.pa;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMTrack;
import com.belbelio.streamline.model.timeline.ProcessData;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility structure for navigating the GA data
 */
public class StreamlineGaData {
	/**
	 * Empty when there is no model.
	 */
	private final @NonNull List<@NonNull ICAMJob> camJobs;
	private final @NonNull Optional<ICAMDataProvider> camModel;
	private final @Nullable ProcessData camModelProcess;

	/**
	 * Both arguments may be null; a null model leaves camModel empty and camJobs empty.
	 */
	public StreamlineGaData(@Nullable ICAMDataProvider model, @Nullable ProcessData camModelProcess) {
		this.camModel = Optional.ofNullable(model);
		this.camJobs = model == null ? Collections.emptyList() : model.getAllJobsAsList();
		this.camModelProcess = camModelProcess;
	}

	/** Returns all jobs regardless of their context */
	public @NonNull Stream<@NonNull ICAMJob> getAllCamJobs() {
		return camJobs.stream();
	}

	/** Get all frame jobs associated with this context */
	public @NonNull Stream<@NonNull ICAMJob> getCamJobsForContext(String name) {
		// Keeps jobs in the context, then only those named "Frame #...".
		return camJobs.stream()
				.filter(job -> jobIsInContext(job, name))
				.filter(job -> job.getName().startsWith("Frame #"));
	}

	/**
	 * This Analysis might have multiple contexts.
	 * The primary context is inferred to be the one that has the highest number of associated jobs
	 * and therefore this is the one which we return name for.
	 */
	public @NonNull String guessPrimaryContextName() {
		if (camModel.isEmpty()) {
			return "";
		}
		// Counts jobs per track. For example, if track A has 3 jobs and track B has 5, the parent
		// title of B is returned. On a tie either track may be picked. With no jobs, or a parent
		// that is null, the result is "".
		Map<ICAMTrack, Integer> jobCountsByTrack = camJobs.stream().collect(
				Collectors.groupingBy(ICAMJob::getTrack, Collectors.reducing(0, job -> 1, (x, y) -> x + y)));
		return jobCountsByTrack.entrySet().stream()
				.max((a, b) -> a.getValue() - b.getValue())
				.map(Map.Entry::getKey)
				.map(ICAMTrack::getParent)
				.map(parent -> parent == null ? "" : parent.getTitle())
				.orElse("");
	}

	// API for navigating jobs through Streamline API

	public int getCamJobsSize() {
		return camJobs.size();
	}

	/**
	 * The index is a position in camJobs, from 0 to getCamJobsSize() - 1; any other value throws
	 * IndexOutOfBoundsException.
	 */
	public String getCamJobName(int job) {
		return camJobs.get(job).getName();
	}

	public long getCamJobStartTime(int job) {
		return camJobs.get(job).getStartTime();
	}

	public long getCamJobStopTime(int job) {
		return camJobs.get(job).getStopTime();
	}

	private boolean jobIsInContext(ICAMJob job, String contextTitle) {
		// A null or empty title matches every job, including those not on a "Frames" track.
		if (contextTitle == null || contextTitle.isEmpty()) {
			// default to any context
			return true;
		}
		if (!job.getTrack().getTitle().equals("Frames")) {
			return false;
		}
		if (camModel.isEmpty()) {
			return false;
		}
		ICAMTrack parent = job.getTrack().getParent();
		// Substring match, so a short title can match several parent tracks.
		if (parent == null || !parent.getTitle().contains(contextTitle)) {
			return false;
		}
		return true;
	}

	public @Nullable ProcessData getCamModelProcess() {
		return camModelProcess;
	}
}
