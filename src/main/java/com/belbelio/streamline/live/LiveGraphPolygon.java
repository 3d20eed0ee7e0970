/*
 * Builds per-source vertex arrays for live area and bar charts from LiveData samples, starting at
 * index from. Sources are processed from last to first, adding to one shared array of running
 * heights, so each band starts on the heights left by the sources before it. Each row holds x,y
 * pairs: the lower edge is written forward from the start and the upper edge backward from the
 * end, which gives a closed outline. Both methods report the last index used to the scene.
 */
package com.belbelio.streamline.live;

public class LiveGraphPolygon {

	public static double[][] calculateVertices(LiveData liveData, int from, int to, int chartIndex,
			int coreNumber, int sourcesCount, boolean stacked, LiveScene scene) {
		double[] heights = new double[Math.max((to + 1) - from, 0)];
		// Each source's data is fetched once: getData appends the samples that arrived since the
		// last call, so a second call could return a longer array than the one measured here.
		double[][] sourceData = new double[sourcesCount][];
		int filled = to;
		for (int source = 0; source < sourcesCount; source++) {
			sourceData[source] = coreNumber == -1 ? liveData.getData(chartIndex, source)
					: liveData.getData(chartIndex, source, coreNumber);
			filled = Math.min(filled, sourceData[source].length);
		}
		// 4 doubles per sample; for from = 10, to = 20 and a shortest source of 15 samples, this
		// gives 5 × 4 = 20. The max keeps the size from going negative when data ends before from.
		double[][] vertices = new double[sourcesCount][(Math.max(filled, Math.min(from, to)) - from) * 4];

		for (int source = sourcesCount - 1; source >= 0; source--) {
			int v = 0;
			int v2 = vertices[0].length - 1;
			double[] data = sourceData[source];

			for (int i = from; i < filled; i++) {
				int h = i - from;

				vertices[source][v++] = i;
				vertices[source][v++] = heights[h];

				if (stacked) {
					heights[h] += data[i];
				} else {
					// In the unstacked case the height is raised to the sample only when the
					// sample is higher; from 5, a sample of 3 leaves 5, giving a zero-height band,
					// and a sample of 8 gives 8.
					heights[h] += Math.max(0, data[i] - heights[h]);
				}

				// The upper edge is written backward as y then x, so reading the row forward still
				// yields x,y pairs, in reverse sample order.
				vertices[source][v2--] = heights[h];
				vertices[source][v2--] = i;
			}
		}

		// The shortest source's length bounds the polygon, so setMaxIndex reports it.
		scene.setMaxIndex(filled - 1);

		return vertices;
	}

	public static double[][] calculateBarVertices(LiveData liveData, int from, int to, int chartIndex,
			int coreNumber, int sourcesCount, boolean stacked, LiveScene scene) {
		double[] heights = new double[Math.max((to + 1) - from, 0)];
		// 16 doubles per sample: four points forward at (i,0), (i+0.2,0), (i+0.2,old height) and
		// (i+1,old height), and four points backward that trace the same steps at the new height.
		double[][] vertices = new double[sourcesCount][(to - from) * 16];
		double offsetAdjustment = 0.2;

		for (int source = sourcesCount - 1; source >= 0; source--) {
			int v = 0;
			int v2 = vertices[0].length - 1;
			double[] data;

			if (coreNumber == -1) {
				data = liveData.getData(chartIndex, source);
			} else {
				data = liveData.getData(chartIndex, source, coreNumber);
			}

			for (int i = from; i < to; i++) {
				int h = i - from;

				vertices[source][v++] = i;
				vertices[source][v++] = 0;
				vertices[source][v++] = i + offsetAdjustment;
				vertices[source][v++] = 0;
				vertices[source][v++] = i + offsetAdjustment;
				vertices[source][v++] = heights[h];
				vertices[source][v++] = 1 + i;
				vertices[source][v++] = heights[h];

				if (stacked) {
					heights[h] += data[i];
				} else {
					heights[h] += Math.max(0, data[i] - heights[h]);
				}

				vertices[source][v2--] = 0;
				vertices[source][v2--] = i;
				vertices[source][v2--] = 0;
				vertices[source][v2--] = i + offsetAdjustment;
				vertices[source][v2--] = heights[h];
				vertices[source][v2--] = i + offsetAdjustment;
				vertices[source][v2--] = heights[h];
				vertices[source][v2--] = 1 + i;
			}
		}

		scene.setMaxIndex(to - 1);

		return vertices;
	}
}
