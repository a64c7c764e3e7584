/*
 * Receives Wi-Fi scan broadcasts and forwards filtered scan results to a provider, tagged with the
 * sensor type given at construction. start() sets the volatile scanning flag, may forward the
 * results the WifiManager already holds, and registers this receiver on provider.e with handler
 * params.a. stop() clears the flag and unregisters. dispatchResults is the single path to the
 * provider and does nothing while scanning is false, so start must come before any delivery.
 */
package com.alrirex.android.sensors.wifi;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.alrirex.android.sdk._internal.ci;
import com.alrirex.android.sdk._internal.cw;
import com.alrirex.android.sdk._internal.cx;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWifiScanSensor extends BroadcastReceiver {

	public final class ScanStats {
		public int timesReceived;
		public long startTime;
		public long minInterval;
		public long maxInterval;
		public float averageFrequency;
		public int timesScanned;
		public long lastReceivedMillis;
		public int maxResults;
		public int minResults;

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("ScanStats{");
			sb.append("timesReceived=").append(timesReceived);
			sb.append(", startTime=").append(startTime);
			sb.append(", minInterval=").append(minInterval);
			sb.append(", maxInterval=").append(maxInterval);
			sb.append(", averageFrequency=").append(averageFrequency);
			sb.append(", timesScanned=").append(timesScanned);
			sb.append(", lastReceivedMillis=").append(lastReceivedMillis);
			sb.append(", maxResults=").append(maxResults);
			sb.append(", minResults=").append(minResults);
			sb.append('}');
			return sb.toString();
		}
	}

	protected final cx provider;
	protected final cw filter;
	protected final ci params;
	protected final int sensorType;
	public volatile boolean scanning;
	public final WifiManager wifiManager;

	public AbstractWifiScanSensor(final int sensorType, WifiManager wifiManager,
								  cx provider, ci params) {
		this.sensorType = sensorType;
		this.wifiManager = wifiManager;
		this.provider = provider;
		this.params = params;
		// The filter's int argument is read from params.c under key cx.a; it falls back to 100
		// both when params.c is null and when the key is absent.
		this.filter = new cw.a(params.c != null
				? params.c.getInt(cx.a, 100)
				: 100);
	}

	public final void dispatchResults(List<ScanResult> results) {
		if (scanning) {
			// A null or empty list gives a count of 0 and the provider is not called, but if every
			// result is filtered out the provider still receives an empty list.
			int count = results != null ? results.size() : 0;
			if (count > 0) {
				ArrayList<ScanResult> validresults = new ArrayList<>(count);
				for (final ScanResult r : results) {
					/*
					 * From API level 17 on, results rejected by the filter
					 * are skipped.
					 */
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
							&& filter.a(r) <= 0) {
						continue;
					}
					validresults.add(r);
				}

				provider.a(sensorType, validresults);
			}
		}
	}

	public boolean start() {
		boolean failure = true;
		if (!scanning) {
			scanning = true;

			// The initial report is opt-in: params.c must be present and its cx.b flag true,
			// otherwise only later broadcasts produce results.
			if (params.c != null && params.c.getBoolean(cx.b, false /* default */)) {
				/*
				 * Report initial wireless scan result from wifi manager.
				 */
				final List<ScanResult> results = wifiManager.getScanResults();
				if (results != null && !results.isEmpty()) {
					if (params.a != null) {
						// Posting to the same handler the receiver is registered with keeps
						// delivery on one thread. Because dispatchResults rechecks scanning when
						// it runs, a stop() before the post executes drops these results.
						params.a.post(new Runnable() {
							@Override
							public final void run() {
								dispatchResults(results);
							}
						});
					} else {
						dispatchResults(results);
					}
				}
			}

			provider.e.registerReceiver(this,
					new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
					null /* broadcast permission */, params.a /* handler */);
			failure = false;
		}
		// Returns false when already scanning, leaving the existing registration untouched.
		return !failure;
	}

	public final boolean stop() {
		boolean success;
		// Returns false without unregistering when not scanning, so a second stop() cannot
		// unregister twice.
		if (!scanning) {
			success = false;
		} else {
			scanning = false;

			provider.e.unregisterReceiver(this);
			success = true;
		}
		return success;
	}
}
