/*
 * Builds and styles line charts for a track. buildLineData turns the selected segments into
 * LineDataSets, choosing them by bit flags in displayedItems. styleChart picks text colors from
 * the background luminance and installs the marker and the selection listener. focusOnPosition and
 * zoomToRange rescale the viewport around the series labelled with the position string, which
 * addPositionLine creates. X values are either distances multiplied by settings.distanceFactor or
 * times converted to minutes, so the zoom helpers divide by distanceFactor to do their window
 * arithmetic and multiply back before moving the view.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Matrix;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MyMarkerView;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shared helpers for building and styling track charts. */
public abstract class ChartUtils {

	/**
	 * Returns value times factor; note that factor is the first argument.
	 */
	public static float multiply(float factor, float value) {
		return value * factor;
	}

	/**
	 * Turns a fraction into a percentage, e.g. 0.05 becomes 5; buildLineData uses it as the y
	 * mapper for the series labelled dc_pendiente.
	 */
	public static float toPercent(float value) {
		return value * 100f;
	}

	/**
	 * Text is white when the background luminance is under 0.5 and black otherwise, and it is
	 * applied to the description, the legend and all three axes. hideGrid sets each grid color to
	 * 0. minStep becomes both the top and bottom space of the left axis. The marker is only
	 * created when the chart does not already carry a MyMarkerView, so repeated calls keep a
	 * single marker.
	 */
	public static void styleChart(EntryDataSet data, LineChart chart, int BGColor,
								  boolean hideGrid, OnChartValueSelectedListener selectListener, float minStep) {
		int ftcolor = Color.BLACK;
		if ((androidx.core.graphics.ColorUtils.calculateLuminance(BGColor) < 0.5))
			ftcolor = Color.WHITE;

		chart.setNoDataText(Aplicacion.instance.getString(R.string.chart_nodata));
		chart.setMaxVisibleValueCount(Integer.MAX_VALUE);
		chart.getDescription().setTextColor(ftcolor);
		// More than two series would crowd the legend, so it is switched off; nothing here
		// switches it back on.
		if (data != null && data.getDataSetCount() > 2)
			chart.getLegend().setEnabled(false);
		chart.getLegend().setTextColor(ftcolor);
		chart.getXAxis().setAxisLineColor(ftcolor);
		chart.getXAxis().setGridColor(hideGrid ? 0 : ftcolor);
		chart.getXAxis().setTextColor(ftcolor);
		chart.getAxisRight().setAxisLineColor(ftcolor);
		chart.getAxisRight().setGridColor(hideGrid ? 0 : ftcolor);
		chart.getAxisRight().setTextColor(ftcolor);
		chart.getAxisLeft().setSpaceTop(minStep);
		chart.getAxisLeft().setSpaceBottom(minStep);
		chart.getAxisLeft().setAxisLineColor(ftcolor);
		chart.getAxisLeft().setGridColor(hideGrid ? 0 : ftcolor);
		chart.getAxisLeft().setTextColor(ftcolor);
		// data must be a LineData at runtime for this cast, while a null data passes the cast and
		// leaves the chart with its no-data text.
		chart.setData((LineData) data);
		if (!(chart.getMarker() instanceof MyMarkerView)) {
			MarkerView mv = new MyMarkerView(chart.getContext(), R.layout.custom_marker_view);
			mv.setChartView(chart);
			chart.setMarker(mv);
		}
		chart.setOnChartValueSelectedListener(selectListener);
	}

	/**
	 * Zooms horizontally to a window running from 200 before the position to 2000 after it, once x
	 * is divided by distanceFactor, and only when the data spans more than 2000. Example with
	 * distanceFactor 1, data from 0 to 10000 and the position at 5000: the window is 4800..7000
	 * and newScale is 10000/2200, about 4.55.
	 */
	public static void focusOnPosition(LineChart mLineChart) {
		LineData ld = mLineChart.getLineData();
		if (ld == null) return;
		ILineDataSet lds = (ILineDataSet) ld.getDataSetByLabel(Aplicacion.instance.getString(R.string.position), true);
		if (lds != null) {

			// Refreshes the cached bounds of the position set, whose entry list addPositionLine
			// fills after constructing the set.
			lds.calcMinMax();
			// me la jugo a que la posicion es la ultima
			float lut = lds.getXMax();
			// A position at x 0 or below is treated as no position, and the view is left
			// unchanged.
			if (lut > 0) {
				float left = ld.getXMin();
				float right = ld.getXMax();
				// Requires a non-empty x range, so that right - left is positive, and a position
				// that lies inside the data.
				if (right > left && lut >= left && lut <= right) {
					double dist = right / Aplicacion.instance.settings.distanceFactor;
					double lastpos = lut / Aplicacion.instance.settings.distanceFactor;
					double left2 = left / Aplicacion.instance.settings.distanceFactor;
					if ((dist - left2) > 2000) { // mas de 2000 metros
						// The window is clamped at zero on the left and at the end of the data on
						// the right.
						float left3 = (float) (Math.max(0.0, lastpos - 200) * Aplicacion.instance.settings.distanceFactor);
						float right3 = (float) (Math.min(dist, lastpos + 2000) * Aplicacion.instance.settings.distanceFactor);
						ZoomController vph = mLineChart.getViewPortHandler();
						// The scale is the full data width over the window width; the view is
						// moved to left3 before the scale matrix is applied.
						float newScale = (right - left) / (right3 - left3);
						Matrix save = vph.createScaleMatrix(newScale, 1);
						mLineChart.moveViewToX(left3);
						vph.applyMatrix(save, mLineChart, true);
					}

				}
			}
		}

	}

	/**
	 * Uses the same viewport arithmetic as focusOnPosition, but the window comes from distanceInit
	 * and distanceEnd in unscaled units, clamped to 0 and to the end of the data, and there is no
	 * 2000 threshold. The position series must still be present with a positive x inside the data
	 * range, or nothing changes. distanceEnd must exceed distanceInit, because newScale divides by
	 * the window width.
	 */
	public static void zoomToRange(LineChart mLineChart, double distanceInit, double distanceEnd) {
		LineData ld = mLineChart.getLineData();
		if (ld == null) return;
		ILineDataSet lds = (ILineDataSet) ld.getDataSetByLabel(Aplicacion.instance.getString(R.string.position), true);
		if (lds != null) {
			lds.calcMinMax();
			// me la jugo a que la posicion es la ultima
			float lut = lds.getXMax();
			if (lut > 0) {
				float left = ld.getXMin();
				float right = ld.getXMax();
				if (right > left && lut >= left && lut <= right) {
					double dist = right / Aplicacion.instance.settings.distanceFactor;
					float left3 = (float) (Math.max(0.0, distanceInit) * Aplicacion.instance.settings.distanceFactor);
					float right3 = (float) (Math.min(dist, distanceEnd) * Aplicacion.instance.settings.distanceFactor);

					ZoomController vph = mLineChart.getViewPortHandler();
					float newScale = (right - left) / (right3 - left3);
					Matrix save = vph.createScaleMatrix(newScale, 1);
					mLineChart.moveViewToX(left3);
					vph.applyMatrix(save, mLineChart, true);

				}
			}
		}

	}

	/**
	 * Adds three points that all sit at lastpos times distanceFactor: the y minimum of lineData1,
	 * then datModule, then the y maximum. This makes a vertical dashed line with circles. The
	 * minimum and maximum are read before this set is added, so lineData1 must already hold the
	 * other series. The focus, zoom and rebuild code finds this set by its position label.
	 */
	public static void addPositionLine(double lastpos, float datModule, EntryDataSet lineData1) {
		ArrayList<Entry> tmp00 = new ArrayList<>();
		LineDataSet rr2 = new LineDataSet(tmp00, Aplicacion.instance.getString(R.string.position));
		tmp00.add(new Entry(
				(float) (lastpos * Aplicacion.instance.settings.distanceFactor),
				lineData1.getYMin()));
		tmp00.add(new Entry(
				(float) (lastpos * Aplicacion.instance.settings.distanceFactor),
				datModule));
		tmp00.add(new Entry(
				(float) (lastpos * Aplicacion.instance.settings.distanceFactor),
				lineData1.getYMax()));
		rr2.setAxisDependency(YAxis.AxisDependency.LEFT);
		rr2.setColor(Color.WHITE); // color background
		rr2.setCircleColor(Color.RED); // color foreground
		rr2.setCircleHoleRadius(Aplicacion.instance.settings.density * 1.5f);
		rr2.setCircleRadius(Aplicacion.instance.settings.density * 3); // circle radius
		rr2.setDrawValues(false);
		rr2.enableDashedLine(Aplicacion.instance.settings.density * 3, Aplicacion.instance.settings.density, 0.0f);
		rr2.setLineWidth(Aplicacion.instance.settings.density * 2);
		lineData1.addDataSet(rr2);
	}

	/**
	 * Appends one sensor series chosen by metricType 0 to 5: heart rate, cadence, temperature,
	 * speed, power and the graph_net label. Any other value leaves the label empty. X is
	 * multiplied by distanceFactor when displayOption is 0 and is otherwise divided by 60000, from
	 * milliseconds to minutes. Y values pass through unchanged.
	 */
	public static void addMetricSeries(
			Track track,
			int currentTrackOrSegment,
			int metricType,
			int displayOption,
			EntryDataSet lineData1,
			int bucketSize
	) {
		final float xMod;
		if (displayOption == 0)
			xMod = (float) Aplicacion.instance.settings.distanceFactor;
		else
			xMod = 1 / 60000f;
		// This is checked before anything is added, so the first series in an empty lineData1 goes
		// on the left axis in red and every later one goes on the right axis in green.
		boolean nuevo = lineData1.getDataSetCount() == 0;

		String applyOn = "";
		switch (metricType) {
			case 0:
				applyOn = Aplicacion.instance.getString(R.string.graph_heart) +
						" (" + Aplicacion.instance.getString(R.string.units_beatspm) + ")";
				break;
			case 1:
				applyOn = Aplicacion.instance.getString(R.string.graph_cad);
				break;
			case 2:
				applyOn = Aplicacion.instance.getString(R.string.dc_temp) +
						" (" + Aplicacion.instance.settings.temperatureUnit + ")";
				break;
			case 3:
				applyOn = Aplicacion.instance.getString(R.string.dc_velocidad) +
						" (" + Aplicacion.instance.settings.speedUnit + ")";
				break;
			case 4:
				applyOn = Aplicacion.instance.getString(R.string.graph_wat) + " (W)";
				break;
			case 5:
				applyOn = Aplicacion.instance.getString(R.string.graph_net);
				break;
		}

		List<TrackPath> trackList = track.getSegments();
		List<?> selectedSegments;
		// A negative index selects every segment; any other index must be valid for getSegments,
		// or get throws.
		if (currentTrackOrSegment < 0)
			selectedSegments = trackList; // Todos los segmentos
		else
			selectedSegments = Collections.singletonList(trackList.get(currentTrackOrSegment)); // Un solo segmento

		ArrayList<Entry> velocityEntries = ChartDataBuilder.toEntries(
				selectedSegments,
				segments -> ChartDataBuilder.buildConvertedSeries(metricType, segments, displayOption, bucketSize),
				value -> value * xMod,
				ChartUtils::identityValue
		);
		// Empty series are skipped, so no empty set reaches the chart.
		if (!velocityEntries.isEmpty()) {
			LineDataSet dataset = createLineDataSet(
					velocityEntries,
					applyOn,
					nuevo ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT,
					nuevo ? Color.RED : Color.GREEN,
					Color.argb(144, 140, 234, 255)
			);
			lineData1.addDataSet(dataset);
		}
	}

	public static float identityValue(float value) {
		return value;
	}

	/**
	 * Sorts the caller's list by x in place before wrapping it, because the chart draws and
	 * searches entries in x order. The result is a linear, filled line with no circles or value
	 * labels, one density unit wide.
	 */
	public static LineDataSet createLineDataSet(
			ArrayList<Entry> values,
			String label,
			YAxis.AxisDependency axisDependency,
			int valuesColor,
			int fillColor
	) {
		Collections.sort(values, new EntryXComparator());
		LineDataSet dataset = new LineDataSet(values, label);
		dataset.setAxisDependency(axisDependency);
		dataset.setColor(valuesColor);
		dataset.setMode(LineDataSet.Mode.LINEAR);
		dataset.setFillColor(fillColor);
		dataset.setDrawFilled(true);
		dataset.setLineWidth(Aplicacion.instance.settings.density);
		dataset.setDrawValues(false);
		dataset.setDrawCircles(false);
		dataset.resetCircleColors();
		return dataset;
	}

	/**
	 * Returns null when the track or its points are missing. The existing lineData is only
	 * recycled when it is a TrackChartData for the same track instance and the same graphFlags;
	 * its sets are then copied and only the position line is replaced. Otherwise the chart is
	 * rebuilt in this order: elevation (8) with waypoints, the dc_velocidad series (0x10), the
	 * dc_pendiente series (0x20), the sensor channels (1, 2, 4, 0x40, 0x80, 0x100), and last the
	 * position line.
	 */
	public static EntryDataSet buildLineData(
			Track track,
			EntryDataSet lineData,
			int currentTrackOrSegment,
			int displayedItems,
			int displayOption,
			boolean showPosition,
			double lastposInTrack,
			float suggestedElevation,
			boolean displayWaypoints,
			int BGColor,
			int ftcolor,
			boolean smoothLines
	) {
		if (track == null || track.getPoints() == null) return null;
		// Data built for a different track instance is dropped, so it is never recycled.
		if (lineData instanceof TrackChartData) {
			if (((TrackChartData) lineData).track != track) {
				lineData = null;
			}
		}

		// Flag 0x200 hands the whole chart to SlopeChartHelper, and every other flag is ignored.
		if ((displayedItems & 0x200) != 0)
			return SlopeChartHelper.buildChart(track, lineData, showPosition, lastposInTrack, suggestedElevation, ftcolor, false, smoothLines);

		// The sign records the x mode, so recycled data matches only when the flags and the mode
		// both match; e.g. items 8 gives 8 by distance and -8 by time.
		final int graphFlags = (displayOption == 0 ? 1 : -1) * displayedItems;
		if (lineData instanceof TrackChartData && ((TrackChartData) lineData).graphFlags == graphFlags) {
			// recycle data with no position
			TrackChartData lineData2 = new TrackChartData(track, graphFlags, new ArrayList<>(lineData.getDataSets()));
			// check is has a previous position
			ILineDataSet psx = (ILineDataSet) lineData2.getDataSetByLabel(Aplicacion.instance.getString(R.string.position), true);
			// The old position set is removed first, so at most one position line remains.
			if (psx != null) {
				lineData2.removeDataSet(psx);
			}
			// In this recycled branch the position line is added even when there is no elevation
			// series, unlike a full rebuild.
			if (showPosition && lastposInTrack > 0) {
				addPositionLine(lastposInTrack, suggestedElevation, lineData2);
			}
			return lineData2;
		}

		TrackChartData lineData2 = null;
		// anotamos los colores de cada serie
		int color = ftcolor; // color of the line to draw
		int pointCount;
		List<TrackPath> trackList = track.getSegments();
		// For the point count, only -1 selects the whole track.
		if (currentTrackOrSegment == -1)
			pointCount = track.size();
		else
			pointCount = trackList.get(currentTrackOrSegment).size();
		// Integer division gives the points per bucket: 500 points give 1 and 2500 points give 3,
		// which keeps the number of buckets near 1000 or fewer.
		final int bucketSize = (pointCount / 1000) + 1; // each bucket is formed by how many points? bucketed in 1000 buckets
		lineData2 = new TrackChartData(track, graphFlags);

		final float xMod;
		final float fMod;
		if (displayOption == 0)
			xMod = (float) Aplicacion.instance.settings.distanceFactor; // a metros
		else
			xMod = 1 / 60000f; // a minutos
		// Elevation y values are multiplied by altitudeFactor.
		fMod = (float) Aplicacion.instance.settings.altitudeFactor;

		// Uses the same luminance rule as styleChart; it colors the waypoint labels.
		int colorLabel = (androidx.core.graphics.ColorUtils.calculateLuminance(BGColor) < 0.5) ? Color.WHITE : Color.BLACK; // color of axis labels

		boolean addAlt = false;
		// Adding elevation to chart

		if ((displayedItems & 8) > 0) {
			List<?> selectedSegments;
			if (currentTrackOrSegment < 0)
				selectedSegments = trackList; // Todos los segmentos
			else
				selectedSegments = Collections.singletonList(trackList.get(currentTrackOrSegment)); // Un solo segmento

			// The fill reuses the RGB of color with its alpha masked to at most 0x90.
			ArrayList<Entry> values = ChartDataBuilder.toEntries(
					selectedSegments,
					segments -> ChartDataBuilder.buildBucketedSeries(segments, displayOption, bucketSize),
					value -> value * xMod,
					value -> value * fMod
			);
			if (!values.isEmpty()) {
				LineDataSet dataset = createLineDataSet(
						values,
						Aplicacion.instance.getString(R.string.alt) +
								" (" + Aplicacion.instance.settings.altitudeUnit + ")",
						YAxis.AxisDependency.LEFT,
						color,
						0x90ffffff & color
				);
				lineData2.addDataSet(dataset);
				// addAlt gates the final position line.
				addAlt = true;
			}
			// Waypoints are only plotted inside the elevation branch, on the left axis, with the
			// same x and y scaling.
			if (displayWaypoints && !track.getWaypoints().isEmpty()) {
				if (track.getPoints() != null) {
					ArrayList<Entry> tmp00 = new ArrayList<Entry>();
					TrackSpeedCalculator.SegmentStats waypointSeries = ChartDataBuilder.buildTrackSeries(track, displayOption);
					List<Waypoint> lwp = track.getWaypoints();
					// iw indexes both the arrays and getWaypoints, so the arrays must not be
					// longer than the waypoint list; points at exactly (0,0) are skipped.
					for (int iw = 0; iw < waypointSeries.xValues.length; iw++) {
						float x = waypointSeries.xValues[iw] * xMod;
						float y = waypointSeries.yValues[iw] * fMod;
						if (x != 0 || y != 0) {
							String name = "";
							Waypoint wpt = lwp.get(iw);
							// The label is the name, or the description when the name is empty, or
							// empty text when both are missing.
							if (wpt.getName().isEmpty()) {
								if (wpt.description != null)
									name = wpt.description;
							} else
								name = wpt.getName();
							tmp00.add(new Entry(x, y, name));
						}
					}
					Collections.sort(tmp00, new EntryXComparator());

					LineDataSet rr2 = new LineDataSet(tmp00, "");
					rr2.setAxisDependency(YAxis.AxisDependency.LEFT);
					// The line is transparent, so only the cyan dots show.
					rr2.setColor(Color.TRANSPARENT); // color background
					rr2.setDrawCircles(true);
					rr2.resetCircleColors();
					rr2.setCircleColor(Color.CYAN); // color foreground
					rr2.setCircleRadius(Aplicacion.instance.settings.density * 1.5f); // circle radius
					rr2.setDrawCircleHole(false);

					rr2.setDrawValues(Aplicacion.instance.settings.showWaypointLabels);
					rr2.setValueTextSize(Aplicacion.instance.settings.density * 3);
					rr2.setValueTextColor(colorLabel);

					// Each label is the name string stored as the entry's data above.
					rr2.setValueFormatter(new ValueFormatter() {
						@Override
						public String getPointLabel(Entry e) {
							return e.getData().toString();
						}
					});

					lineData2.addDataSet(rr2);
				}
			}
		}

		// Adding speed to chart

		if ((displayedItems & 0x10) > 0) {
			List<?> selectedSegments;
			if (currentTrackOrSegment < 0)
				selectedSegments = trackList; // Todos los segmentos
			else
				selectedSegments = Collections.singletonList(trackList.get(currentTrackOrSegment)); // Un solo segmento

			// Y goes through speedConverter.scale. When elevation is present, this series lands on
			// the right axis in green.
			ArrayList<Entry> values = ChartDataBuilder.toEntries(
					selectedSegments,
					segments -> ChartDataBuilder.buildSpeedByTime(segments, displayOption),
					value -> value * xMod,
					value -> (float) Aplicacion.instance.settings.speedConverter.scale(value)
			);
			if (!values.isEmpty()) {
				LineDataSet dataset = createLineDataSet(
						values,
						Aplicacion.instance.getString(R.string.dc_velocidad) +
								" (" + Aplicacion.instance.settings.speedUnit + ")",
						lineData2.getDataSetCount() == 0 ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT,
						lineData2.getDataSetCount() == 0 ? color : Color.GREEN,
						Color.argb(144, 140, 234, 255)
				);
				lineData2.addDataSet(dataset);
			}
		}

		if ((displayedItems & 0x20) > 0) {
			List<?> selectedSegments;
			if (currentTrackOrSegment < 0)
				selectedSegments = trackList; // Todos los segmentos
			else
				selectedSegments = Collections.singletonList(trackList.get(currentTrackOrSegment)); // Un solo segmento

			// Y fractions are shown as percentages, e.g. 0.08 plots as 8.
			ArrayList<Entry> values = ChartDataBuilder.toEntries(
					selectedSegments,
					segments -> ChartDataBuilder.buildSpeedByDistance(segments, displayOption),
					value -> value * xMod,
					ChartUtils::toPercent
			);
			if (!values.isEmpty()) {
				LineDataSet dataset = createLineDataSet(
						values,
						Aplicacion.instance.getString(R.string.dc_pendiente) + " (%)",
						lineData2.getDataSetCount() == 0 ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT,
						lineData2.getDataSetCount() == 0 ? color : Color.GREEN,
						Color.argb(144, 140, 234, 255)
				);
				lineData2.addDataSet(dataset);
			}
		}

		// Sensor channels are only tried when the track has these stats, and each one only when
		// its channel reports data; the channel index passed to getStats equals the metricType
		// passed on.
		HeartRateZones sensorStats = track.getHeartRateZones();

		if (sensorStats != null) {
			if ((displayedItems & 1) > 0) {
				// If it has data it will send back true and will add lines
				HeartRateZones.ChannelStats statsHr = sensorStats.getStats(0);
				if (statsHr.hasData()) {
					addMetricSeries(track, currentTrackOrSegment, 0, displayOption, lineData2, bucketSize);
				}
			}
			if ((displayedItems & 2) > 0) {
				HeartRateZones.ChannelStats statsCadence = sensorStats.getStats(1);
				if (statsCadence.hasData())
					addMetricSeries(track, currentTrackOrSegment, 1, displayOption, lineData2, bucketSize);
			}
			if ((displayedItems & 4) > 0) {
				HeartRateZones.ChannelStats statsTemperature = sensorStats.getStats(2);
				if (statsTemperature.hasData())
					addMetricSeries(track, currentTrackOrSegment, 2, displayOption, lineData2, bucketSize);
			}
			if ((displayedItems & 0x40) > 0) {
				HeartRateZones.ChannelStats statsSpeed = sensorStats.getStats(3);
				if (statsSpeed.hasData())
					addMetricSeries(track, currentTrackOrSegment, 3, displayOption, lineData2, bucketSize);
			}
			if ((displayedItems & 0x80) > 0) {
				HeartRateZones.ChannelStats statsPower = sensorStats.getStats(4);
				if (statsPower.hasData())
					addMetricSeries(track, currentTrackOrSegment, 4, displayOption, lineData2, bucketSize);
			}
			if ((displayedItems & 0x100) > 0) {
				HeartRateZones.ChannelStats statsNet = sensorStats.getStats(5);
				if (statsNet.hasData())
					addMetricSeries(track, currentTrackOrSegment, 5, displayOption, lineData2, bucketSize);
			}
		}

		// The position line is only drawn over an elevation series
		if (showPosition && addAlt && lastposInTrack > 0) {
			addPositionLine(lastposInTrack, suggestedElevation, lineData2);
		}
		lineData2.setValueTextSize(9);
		return lineData2;
	}

}
