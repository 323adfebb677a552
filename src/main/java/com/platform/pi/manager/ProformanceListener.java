package com.platform.pi.manager;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Choreographer;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 性能监听: samples this app's performance every measuring interval while it is started, switched
 * on by setConfig and not paused. Each sample is kept under its time (Unix seconds) and measures
 * the time since the previous one: "FPS" (frame rate of this thread's Choreographer, timed over a
 * run of frames after the previous sample), "Memory" (KB of Java and native heap in use), "CPU"
 * (percent of one core used by this process), "RxBytes" and "TxBytes" (bytes received and sent by
 * this app's uid). What the system can't tell is left out.
 * Runs on the thread that calls startListen, which must have a Looper.
 */
public class ProformanceListener {

    // USER_HZ: the unit of the CPU times in /proc/<pid>/stat
    private static final int CLOCK_TICKS = 100;
    // frames timed for each FPS value
    private static final int FRAMES = 10;

    private Handler handler;
    private boolean started;
    private boolean paused;
    private int piSwitch;
    private long measuringInterval;
    private JSONObject proformance;

    private int pid;
    private int uid;

    private int frames;
    private long firstFrameNanos;
    private long fps;
    private long lastTime;
    private long lastCpuTicks;
    private long lastRxBytes;
    private long lastTxBytes;

    public ProformanceListener() {
        // -1 keeps sampling off until setConfig passes 1; only 1 switches it on.
        piSwitch = -1;
        // 10 s, in milliseconds.
        measuringInterval = 10 * 1000;
        proformance = new JSONObject();
    }

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // The first callback only marks the start; the 11th closes FRAMES intervals. Ten
            // intervals over 166,666,667 ns give 60. The callback then stops reposting, so fps
            // holds until timeFrames runs again.
            if (frames == 0) {
                firstFrameNanos = frameTimeNanos;
            } else if (frames == FRAMES) {
                fps = Math.round(FRAMES * 1000000000.0 / (frameTimeNanos - firstFrameNanos));
                return;
            }
            frames++;
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    private final Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            sample();
            // It is posted again after sampling, so the gap between samples is measuringInterval
            // plus the time sample takes.
            handler.postDelayed(this, measuringInterval);
        }
    };

    public void startListen(Context context) {
        ContentManager cm = ContentManager.getInstance();
        pid = cm.getPidByPackageName(context.getPackageName());
        uid = cm.getUidByPackageName(context.getPackageName());
        // Binds to the calling thread's Looper and throws when it has none.
        handler = new Handler();
        started = true;
        schedule();
    }

    public void resumeListen() {
        paused = false;
        schedule();
    }

    public void pauseListen() {
        paused = true;
        schedule();
    }

    public void stopListen() {
        started = false;
        schedule();
    }

    public void setConfig(long measuringInterval, int piSwitch) {
        this.measuringInterval = measuringInterval;
        this.piSwitch = piSwitch;
        schedule();
    }

    /**
     * Returns the live object, not a copy; it keeps growing until clearProformance.
     */
    public JSONObject getProformanceInfo() {
        return proformance;
    }

    public void clearProformance() {
        proformance = new JSONObject();
    }

    /** Stops sampling, then starts it afresh when started, switched on and not paused. */
    private void schedule() {
        if (handler == null)
            return;
        // Both timers are cancelled first, so calling schedule again never doubles them.
        // Restarting resets the baselines, so the next sample covers only running time.
        handler.removeCallbacks(sampleTask);
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        if (started && !paused && piSwitch == 1) {
            timeFrames();
            lastTime = SystemClock.elapsedRealtime();
            lastCpuTicks = getCpuTicks();
            lastRxBytes = TrafficStats.getUidRxBytes(uid);
            lastTxBytes = TrafficStats.getUidTxBytes(uid);
            handler.postDelayed(sampleTask, measuringInterval);
        }
    }

    private void timeFrames() {
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        frames = 0;
        // -1 means no value yet; sample leaves FPS out if the run of frames hasn't finished.
        fps = -1;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    private void sample() {
        long now = SystemClock.elapsedRealtime();
        // At least 1 ms, so the CPU division never divides by zero.
        long elapsed = Math.max(1, now - lastTime);
        long cpuTicks = getCpuTicks();
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        long txBytes = TrafficStats.getUidTxBytes(uid);
        Runtime runtime = Runtime.getRuntime();
        try {
            JSONObject info = new JSONObject();
            if (fps >= 0)
                info.put("FPS", fps);
            info.put("Memory", (runtime.totalMemory() - runtime.freeMemory() + Debug.getNativeHeapAllocatedSize()) / 1024);
            // Ticks / 100 give CPU seconds, and seconds over elapsed time give a percent to one
            // decimal. 150 ticks in 10,000 ms give 15.0. Several cores can push it over 100.
            if (cpuTicks >= 0 && lastCpuTicks >= 0)
                info.put("CPU", Math.round((cpuTicks - lastCpuTicks) * 1000.0 / CLOCK_TICKS / elapsed * 1000) / 10.0);
            // TrafficStats returns -1 when it has no count, and the key is then left out.
            if (rxBytes >= 0 && lastRxBytes >= 0)
                info.put("RxBytes", rxBytes - lastRxBytes);
            if (txBytes >= 0 && lastTxBytes >= 0)
                info.put("TxBytes", txBytes - lastTxBytes);
            // Keys are whole seconds, so two samples in the same second keep only the later one.
            proformance.put("" + System.currentTimeMillis() / 1000, info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Frames are timed afresh right after each sample, for the next FPS.
        timeFrames();
        lastTime = now;
        lastCpuTicks = cpuTicks;
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
    }

    /** User plus system CPU time of this process in clock ticks, from /proc/<pid>/stat; -1 if unreadable. */
    private long getCpuTicks() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/stat"));
            // The bracketed command name may hold spaces or ')', so fields are counted from the
            // last ')'; +2 skips ") ".
            String line = reader.readLine();
            reader.close();
            // fields after the command name: state is the first, utime the 12th, stime the 13th
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (Exception e) {
            return -1;
        }
    }
}
