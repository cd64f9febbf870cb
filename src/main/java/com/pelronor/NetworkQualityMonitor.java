/*
 * Estimates connection quality from timed transfers through one shared instance that all callers
 * feed. Each accepted sample updates a running mean speed; after five samples, or two while the
 * quality is still UNKNOWN, the mean is mapped to a NetworkQuality band. When that band changes,
 * the registered listener is notified on a background executor. Sampling is synchronized, but the
 * getters and listener setters read and write the fields without locking.
 */
package com.pelronor;

public class NetworkQualityMonitor {

    private static final int SAMPLE_COUNT = 5;//采样数
    private static final int MIN_SAMPLES_UNKNOWN = 2;// 网络状态UNKNOWN时用有效参数更新网络状态的最小参数个数
    private static final long MIN_SPEED = 10;// 低于该速度的采样不计入
    private static final int BITS_PER_BYTE = 8;// 字节位数
    /**
     * Band edges are compared against the running mean speed, so an average of 549 counts as
     * MODERATE and 550 as GOOD.
     */
    private static final int POOR_THRESHOLD = 150;
    private static final int MODERATE_THRESHOLD = 550;
    private static final int GOOD_THRESHOLD = 2000;
    private static volatile NetworkQualityMonitor instance;

    private QualityListener listener;
    private NetworkQuality quality = NetworkQuality.UNKNOWN;
    private int averageSpeed = 0;
    private int sampleCount = 0;
    private int lastAverage = 0;

    public static NetworkQualityMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkQualityMonitor.class) {
                if (instance == null) {
                    instance = new NetworkQualityMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * used to add new sample data
     *
     * @param dataSize   byte，0 <= dataSize
     * @param durationMs millisecond，0 < durationMs
     */
    public synchronized void recordSample(long dataSize, long durationMs) {
        // Zero duration is rejected before dividing, and transfers under 20,000 bytes are ignored
        // entirely.
        if (durationMs == 0 || dataSize < 8 * 2500) return;
        // Bytes per millisecond times eight gives bits per millisecond, which equals kilobits per
        // second; for example, 50,000 bytes in 200 ms gives 2,000.
        double currentSpeed = dataSize * 1.0 / durationMs * BITS_PER_BYTE;

        if (currentSpeed < MIN_SPEED) return;

        // Incremental mean, truncated to an int: a mean of 100 over one sample plus a new 200
        // gives (100*1+200)/2 = 150.
        averageSpeed = (int) ((averageSpeed * sampleCount + currentSpeed) / (sampleCount + 1));
        sampleCount++;

        // sampleCount到达5，或者是网络状态为UKNOWN，sampleCount到达2.
        if (sampleCount == SAMPLE_COUNT || (quality == NetworkQuality.UNKNOWN && sampleCount == MIN_SAMPLES_UNKNOWN)) {
            NetworkQuality lastQuality = quality;
            lastAverage = averageSpeed;
            if (averageSpeed <= 0)
                quality = NetworkQuality.UNKNOWN;
            else if (averageSpeed < POOR_THRESHOLD)
                quality = NetworkQuality.POOR;
            else if (averageSpeed < MODERATE_THRESHOLD)
                quality = NetworkQuality.MODERATE;
            else if (averageSpeed < GOOD_THRESHOLD)
                quality = NetworkQuality.GOOD;
            else if (averageSpeed >= GOOD_THRESHOLD)
                quality = NetworkQuality.EXCELLENT;

            // Only a full five-sample window clears the accumulator; after an early two-sample
            // decision, counting continues, so the next decision at five still includes those two
            // samples.
            if (sampleCount == SAMPLE_COUNT) {
                averageSpeed = 0;
                sampleCount = 0;
            }

            // 当网络状态发生变化，且有设置监听时，在另一个线程中通知监听者。
            final QualityListener told = listener;
            final NetworkQuality newQuality = quality;
            final int newAverage = lastAverage;
            if (quality != lastQuality && told != null)
                ThreadManager.getInstance().getExecutorProvider().getBackgroundExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        told.onQualityChanged(newQuality, newAverage);
                    }
                });
        }
    }
    public int getLastAverage() {
        return lastAverage;
    }

    public NetworkQuality getQuality() {
        return quality;
    }

    /**
     * @param listener receives quality changes
     */
    public void setListener(QualityListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public static void reset() {
        // Later getInstance calls build a fresh monitor; anyone still holding the old instance
        // keeps its state and listener.
        if (instance != null) instance = null;
    }
}
