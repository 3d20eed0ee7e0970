package com.belbelio.streamline.performanceadvisor.section;

import com.belbelio.streamline.performanceadvisor.json.Diffable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Summary statistics of one series: average, min, max and selected nearest-rank percentiles.
 * diff() returns a new instance holding the per-field differences.
 */
public class JsonLineMetric implements Diffable<JsonLineMetric, JsonLineMetric> {

	private Double average;
	private Double min;
	private Double max;
	private Map<Integer, Double> centiles;

	/**
	 * JsonLineMetric constructor.
	 *
	 * @param data              The data used to calculate all the fields.
	 * @param centilesToCalcule the array of centiles to calculate.
	 * @throws IllegalArgumentException if the centiles selected are not between 1 and 100.
	 */
	public JsonLineMetric(double[] data, int[] centilesToCalcule) {
		centiles = new HashMap<>();

		setAverage(data);
		setMin(data);
		setMax(data);
		setCentiles(data, centilesToCalcule);
	}

	/**
	 * JsonLineMetric constructor.
	 *
	 * @param data              The data used to calculate all the fields.
	 * @param centilesToCalcule The array of centiles to calculate.
	 * @param yAverageValue     The average value to use instead of the calculated one.
	 * @throws IllegalArgumentException if the centiles selected are not between 1 and 100.
	 */
	public JsonLineMetric(double[] data, int[] centilesToCalcule, double yAverageValue) {
		this(data, centilesToCalcule);

		// The average is still computed first, so data must be non-empty even though that value is
		// then replaced.
		average = yAverageValue;
	}

	/**
	 * JsonLineMetric constructor.
	 *
	 * @param data              the data used to calculate all the fields. All arrays are
	 * 							flattened into a single series.
	 * @param centilesToCalcule the array of centiles to calculate.
	 */
	public JsonLineMetric(List<double[]> data, int[] centilesToCalcule) {
		// Every value from every array joins one series, e.g. [[1,2],[3]] becomes [1,2,3].
		this(data.stream().flatMapToDouble(Arrays::stream).toArray(), centilesToCalcule);
	}

	/**
	 * JsonLineMetric constructor.
	 *
	 * @param data              the data used to calculate all the fields. Each array of values
	 * 							is summed into a single value.
	 * @param centilesToCalcule the array of centiles to calculate.
	 * @param yAverageValue     the average value to use.
	 */
	public JsonLineMetric(List<double[]> data, int[] centilesToCalcule, double yAverageValue) {
		centiles = new HashMap<>();
		average = yAverageValue;

		// Each inner array becomes one point, e.g. [[1,2],[3]] becomes [3,3]. Min, max and
		// centiles use these sums, and the average is taken as given.
		double[] summedData = aggregateData(data);

		setMin(summedData);
		setMax(summedData);
		setCentiles(summedData, centilesToCalcule);
	}

	/**
	 * Argument order is average, max, min, and the map is stored as passed.
	 */
	public JsonLineMetric(Double average, Double max, Double min, Map<Integer, Double> centiles) {
		this.average = average;
		this.max = max;
		this.min = min;
		this.centiles = centiles;
	}

	private static double[] aggregateData(List<double[]> data) {
		List<Double> aggregate = new ArrayList<>();
		for (double[] values : data) {
			double sum = Arrays.stream(values).sum();
			aggregate.add(sum);
		}

		return aggregate.stream().mapToDouble(Double::doubleValue).toArray();
	}

	private void setAverage(double[] data) {
		// getAsDouble throws NoSuchElementException on empty data. The same holds for setMin and
		// setMax.
		average = Arrays.stream(data).average().getAsDouble();
	}

	private void setMin(double[] data) {
		min = Arrays.stream(data).min().getAsDouble();
	}

	private void setMax(double[] data) {
		max = Arrays.stream(data).max().getAsDouble();
	}

	private void setCentiles(double[] data, int[] centilesToCalcule) {
		for (int i : centilesToCalcule) {
			centiles.put(i, calculatePercentile(data, i));
		}
	}

	private static Double calculatePercentile(double[] data, int percentile) {
		// Only 1 to 100 is accepted, so the index below stays between 1 and data.length.
		if((percentile < 1) || (percentile > 100)) {
			throw new IllegalArgumentException("Invalid percentile");
		}

		// Sorting a copy leaves the caller's array in its original order.
		double[] sortData = Arrays.copyOf(data, data.length);

		Arrays.sort(sortData);
		// Nearest rank: with 10 values, 25 gives ceil(2.5) = 3, the third smallest, and 100 gives
		// the largest.
		int index = (int) Math.ceil(((double) percentile / (double) 100) * (double) data.length);
		return sortData[index - 1];
	}

	public double getAverage() {
		return average;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public Map<Integer, Double> getCentiles() {
		return centiles;
	}

	private Map<Integer, Double> diffCentiles(Map<Integer, Double> otherCentiles) {
		// Both metrics must have been built with the same centile set, or no diff is made.
		if (!centiles.keySet().equals(otherCentiles.keySet())) {
			throw new IllegalArgumentException("Centiles keys do not match, cannot do diff.");
		}

		HashMap<Integer, Double> centilesDifference = new HashMap<>();
		for (Map.Entry<Integer, Double> entry : centiles.entrySet()) {
			int centile = entry.getKey();
			double value = entry.getValue();

			Double otherValue = otherCentiles.get(centile);
			if(otherValue != null) {
				centilesDifference.put(centile, value - otherValue);
			}
		}

		return centilesDifference;
	}

	@Override
	public JsonLineMetric diff(JsonLineMetric other) {
		// Each field is this minus other, so a positive value means this metric is larger.
		double averageDiff = this.average - other.average;
		double maxDiff = this.max - other.max;
		double minDiff = this.min - other.min;

		return new JsonLineMetric(averageDiff, maxDiff, minDiff, diffCentiles(other.centiles));
	}

	@Override
	public String toString() {
		return "JsonLineMetric [average=" + average + ", max=" + max + ", min=" + min + ", centiles=" + centiles + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(average, centiles, max, min);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}

		if(!(obj instanceof JsonLineMetric other)) {
			return false;
		}

		// Fields are boxed, so Double.equals applies: NaN equals NaN, but 0.0 and -0.0 differ.
		if(Objects.equals(average, other.average) && Objects.equals(centiles, other.centiles) &&
				Objects.equals(max, other.max) && Objects.equals(min, other.min)) {
			return true;
		}

		return false;
	}
}
