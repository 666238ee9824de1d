/*
 * Collects throughput figures for a loop that walks devices in iterations. The caller brackets
 * work with iterationStart/iterationComplete and reports each device through deviceComplete;
 * databaseUpdated counts writes. The per-second counters build up until FpsUpdate sees a second
 * has passed. It then stores them in one slot of four ring buffers and clears them. The getters
 * average or sum those rings, and toString combines them into one status line.
 */
package kohler.oncue.profiling;

import java.util.concurrent.TimeUnit;

public class ParameterPumpMetrics {
    /**
     * startTime and stopTime are only recorded; no method here reads them back.
     */
    long startTime; //when profiling started
    long stopTime; //when profiling stopped
    long deviceStartTime = 0; // when device started processing
    /**
     * Reset to 0 by both iterationStart and iterationComplete, so it counts devices in the current
     * iteration only.
     */
    long deviceCount; //devices processed (in total or since last iteration has started)
    long totalIterations = 0; //total iterations since started
    long deviceParameterCount; //parameters processed since device started processing
    long fpsStartTime;
    long iterationMaxParameterCount;
    long iterationParameterCount;
    /**
     * Gathers parameter counts during an iteration; iterationComplete copies it into
     * iterationParameterCount.
     */
    long iterationParamCountWIP; //work in progress during iteration
    long iterationStartTime; //when current iteration started
    boolean isProfiling;
    /**
     * Size of each ring buffer. It is also the modulus for rollingIndex, so it must be nonzero
     * before any rollover.
     */
    int rollingAverage;
    /**
     * Slot that the next completed second is written to. It wraps back to 0 after rollingAverage -
     * 1.
     */
    int rollingIndex;
    long[] parametersPerSecond;
    long[] devicesPerSecond;
    long[] iterationsPerSecond;
    long[] databaseUpdatesPerSecond;

    private long parameterCountCurrentSecond;
    private long deviceCountCurrentSecond;
    private long iterationCountCurrentSecond;
    private long devicesPerIteration; //number of devices in the most recently completed iteration
    private long databaseUpdateCountCurrentSecond;

    public ParameterPumpMetrics(int rollingAverageSize ) {
        start(rollingAverageSize);
    }

    /**
     * Resets every counter and allocates fresh rings, so calling it again restarts profiling with
     * a new window size. Math.abs turns -5 into a window of 5.
     */
    public void start(int rollingAverageSize)
    {
        this.rollingAverage = Math.abs(rollingAverageSize);
        this.isProfiling = true;
        this.rollingIndex = 0;
        this.parametersPerSecond = new long[rollingAverage];
        this.devicesPerSecond= new long[rollingAverage];
        this.iterationsPerSecond= new long[rollingAverage];
        this.databaseUpdatesPerSecond = new long[rollingAverage];
        this.databaseUpdateCountCurrentSecond = 0;
        this.parameterCountCurrentSecond = 0;
        this.deviceCountCurrentSecond = 0;
        this.iterationCountCurrentSecond = 0;
        this.iterationParamCountWIP = 0;

        this.startTime = System.nanoTime();
        this.stopTime = 0;
        totalIterations = 0;
        deviceStartTime = 0;
        deviceParameterCount = 0;
        iterationParameterCount = 0;
        iterationMaxParameterCount = 0;
        deviceCount=0;
        iterationStartTime =0;
        devicesPerIteration = 0;
        // The first one-second bucket is timed from this point.
        fpsStartTime = System.nanoTime();
    }

    public void stop()
    {
        this.isProfiling = false;
        this.stopTime = System.nanoTime();
    }

    public void deviceStart()
    {
        this.deviceStartTime = 0;
        this.deviceParameterCount = 0;
    }

    /**
     * FpsUpdate runs before this device is counted. If a second has just ended, this device's
     * parameters land in the new bucket, not the closed one.
     */
    public void deviceComplete(int parameters)
    {
        FpsUpdate();

        this.deviceParameterCount = parameters;
        parameterCountCurrentSecond+=parameters;
        deviceCountCurrentSecond+=1;
        iterationParamCountWIP += parameters;
        deviceCount+=1;
    }

    public void iterationStart()
    {
        this.iterationStartTime = System.nanoTime();
        this.deviceCount = 0;
        iterationParamCountWIP = 0;
    }

    /**
     * Closes the iteration. It records how many devices it held and keeps the largest parameter
     * total seen so far. For example, iterations with 400 and then 350 parameters leave the max at
     * 400.
     */
    public void iterationComplete()
    {
        FpsUpdate();

        this.devicesPerIteration = this.deviceCount;
        deviceCount = 0;
        iterationCountCurrentSecond+=1;
        iterationParameterCount = iterationParamCountWIP;
        iterationMaxParameterCount = iterationParameterCount > iterationMaxParameterCount ? iterationParameterCount : iterationMaxParameterCount;
        totalIterations +=1;
    }

    /**
     * Rollover only happens from deviceComplete or iterationComplete. With no activity, the
     * current bucket stays open and can cover more than one second.
     */
    private void FpsUpdate(){
        // Comparing the difference against zero, rather than two absolute nanoTime values, keeps
        // the test correct if nanoTime wraps.
        if(System.nanoTime() - (fpsStartTime + TimeUnit.SECONDS.toNanos(1)) >= 0) {
            // 1 sec passed. update fps metric in array with current data
            fpsStartTime = System.nanoTime();
            this.parametersPerSecond[rollingIndex] = this.parameterCountCurrentSecond;
            this.devicesPerSecond[rollingIndex] = this.deviceCountCurrentSecond;
            this.iterationsPerSecond[rollingIndex] = this.iterationCountCurrentSecond;
            this.databaseUpdatesPerSecond[rollingIndex] = databaseUpdateCountCurrentSecond;
            rollingIndex+=1;
            rollingIndex %= rollingAverage;
            databaseUpdateCountCurrentSecond = 0;
            iterationCountCurrentSecond = 0;
            deviceCountCurrentSecond = 0;
            parameterCountCurrentSecond = 0;
        }
    }
    /**
     * Divides by the full window length, including slots not yet filled. With a window of 5 and
     * only [100,120] recorded, the result is 220/5 = 44.
     */
    public long getDevicesPerSecond() {
        long average = 0;
        for (int x=0; x< this.devicesPerSecond.length;x++)
        {
            average+=this.devicesPerSecond[x];
        }
        return (long)(((double)average)/this.devicesPerSecond.length);
    }

    public long getIterationsPerSecond() {
        long average = 0;
        for (int x=0; x< this.iterationsPerSecond.length;x++)
        {
            average+=this.iterationsPerSecond[x];
        }
        return (long)(((double)average)/this.iterationsPerSecond.length);
    }

    public void databaseUpdated(){
        databaseUpdateCountCurrentSecond++;
    }

    public long getParametersPerSecond() {
        long average = 0;
        for (int x=0; x< this.parametersPerSecond.length;x++)
        {
            average+=this.parametersPerSecond[x];
        }
        return (long)(((double)average)/this.parametersPerSecond.length);
    }

    /**
     * Returns a sum over the window, not an average. For example, slots [3,0,2] give 5.
     */
    public long getDatabaseUpdatesPerRollingAverage() {
        long result = 0;
        for (int x=0; x< this.databaseUpdatesPerSecond.length;x++)
        {
            result+=this.databaseUpdatesPerSecond[x];
        }
        return result; //sum over the rolling window
    }

    @Override
    public String toString() {

        return "[Iterations: "+ totalIterations + ", Devices: "+ devicesPerIteration + "] - " +
                "Iterations/Second = " + getIterationsPerSecond() + ""+
                ", Database Updates/Roll = " + getDatabaseUpdatesPerRollingAverage() +
                ", Devices/Second = " + getDevicesPerSecond() +
                ", Parameters/Second = " + getParametersPerSecond() +
                ", Max Parameters/Iteration = " + iterationMaxParameterCount;
    }
}
