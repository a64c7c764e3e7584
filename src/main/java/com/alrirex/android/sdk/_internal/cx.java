package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IARegion;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Wi-Fi position provider. Each accepted scan is packed into a SampleMessage (the sensor type
 * as mode, each access point's BSSID as a 48-bit number in payloadB.valuesA, its signal in dBm at
 * the same index of packedValues) and posted with the region hint to the positioning service. The
 * answer goes to the listener on the main thread.
 */
public class cx {

    /**
     * Setting of the sensor's filter: the oldest scan result kept, in seconds.
     */
    public static final String a = "com.alrirex.android.wifi.max_age_seconds";
    /**
     * Setting of the sensor: report the last scan the WifiManager holds when it starts.
     */
    public static final String b = "com.alrirex.android.wifi.report_last_scan";

    public final Context e;
    private final IALocationListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile IARegion region;

    public cx(Context context, IALocationListener listener) {
        this.e = context;
        this.listener = listener;
    }

    public void setRegion(IARegion region) {
        this.region = region;
    }

    public void a(int sensorType, List<ScanResult> results) {
        final IARegion hint = region;
        if (hint == null || results.isEmpty()) {
            return;
        }
        SensorMessages.SampleMessage sample = new SensorMessages.SampleMessage();
        sample.timestamp = System.currentTimeMillis();
        sample.mode = sensorType;
        sample.packedValues = new float[results.size()];
        sample.payloadB = new SensorMessages.DoubleArraysMessage();
        sample.payloadB.valuesA = new double[results.size()];
        // One index per access point: "00:1a:2b:3c:4d:5e" heard at -61 dBm becomes 0x001a2b3c4d5e
        // (112,394,521,950) in valuesA and -61 in packedValues. A double holds 53 bits exactly,
        // so the 48-bit BSSID survives.
        for (int i = 0; i < results.size(); i++) {
            sample.packedValues[i] = results.get(i).level;
            sample.payloadB.valuesA[i] = Long.parseLong(results.get(i).BSSID.replace(":", ""), 16);
        }
        final byte[] body = MessageNano.toByteArray(sample);
        final String url = aq.serviceUrl(e) + "locate?floorPlanId=" + Uri.encode(hint.getId());
        aq.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject(aq.http(url, body));
                    final IALocation location = new IALocation(answer.getDouble("latitude"),
                            answer.getDouble("longitude"), (float) answer.getDouble("accuracy"), hint);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLocationChanged(location);
                        }
                    });
                } catch (IOException | JSONException error) {
                    Log.w("cx", "No position from " + url, error);
                }
            }
        });
    }
}
