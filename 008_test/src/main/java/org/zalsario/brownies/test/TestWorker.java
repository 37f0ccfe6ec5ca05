/*
 * Occupies a thread for a planned time by sleeping, busy-waiting on wall-clock time or burning CPU
 * time, optionally throttled to a fraction of CPU, and records the measured elapsed and CPU
 * milliseconds. run derives the plan from the mode, spin carries it out, and the results are
 * published through elapsedTime, which stays -1 until the run ends and which toString checks. An
 * optional TestAllocator is allocated before the work and released after it.
 */
package org.zalsario.brownies.test;

import ch.qos.logback.classic.Logger;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.Timer;
import org.zalsario.brownies.core.concurrent.ThreadTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.strings.StringFormatter;

public class TestWorker implements Runnable {

    /** Logger */
    static final Logger LOG = LogbackTools.getLogger();

    public enum RunMode {
        SleepElapsed, SpinElapsed, SpinCpuTime,
    }

    /**
     * runTime is in milliseconds: wall time for SleepElapsed and SpinElapsed, CPU time for
     * SpinCpuTime.
     */
    RunMode runMode = RunMode.SleepElapsed;
    int runTime = 1000;
    double cpuUsageFactor = 1.0;
    /**
     * Maximum CPU milliseconds spun in one throttled step before the worker sleeps to let its CPU
     * share fall back to the target.
     */
    int stepTime = 10;
    TestAllocator testAllocator;

    /** Elapsed time in ms, -1 while not yet finished. */
    volatile long elapsedTime = -1;
    /** CPU time in ms. */
    long cpuTime;

    public TestWorker(RunMode runMode, int runTime) {
        this.runMode = runMode;
        this.runTime = runTime;
    }

    public TestWorker setTestAllocator(TestAllocator testAllocator) {
        this.testAllocator = testAllocator;
        return this;
    }

    public TestWorker setCpuUsageFactor(double cpuUsageFactor) {
        // Zero is accepted; in SpinCpuTime mode a factor of zero skips the stepped loop, so the
        // plain CPU spin of runTime runs.
        CheckTools.check(cpuUsageFactor >= 0.0 && cpuUsageFactor <= 1.0);
        this.cpuUsageFactor = cpuUsageFactor;
        return this;
    }

    @Override
    public void run() {
        Timer elapsedTimer = new Timer(Timer.TimerMode.SYSTEM_NANO_TIME);
        Timer cpuTimer = new Timer(Timer.TimerMode.THREAD_CPU_TIME);

        LOG.debug("Start {}", formatCurrentThread());

        if (testAllocator != null) {
            testAllocator.alloc();
        }

        if (runMode == RunMode.SleepElapsed) {
            spin(false, runTime, 0, elapsedTimer, cpuTimer);
        } else if (runMode == RunMode.SpinElapsed) {
            long elapsedTime = runTime;
            // The CPU plan is a share of wall time, e.g. runTime 1000 at factor 0.25 plans 250 ms
            // CPU over 1000 ms.
            long cpuTime = Math.round(elapsedTime * cpuUsageFactor);
            boolean steps = cpuUsageFactor != 1.0;
            spin(steps, elapsedTime, cpuTime, elapsedTimer, cpuTimer);
        } else if (runMode == RunMode.SpinCpuTime) {
            long cpuTime = runTime;
            // Wall time is stretched instead, e.g. runTime 200 at factor 0.5 plans 400 ms elapsed
            // for 200 ms CPU.
            long elapsedTime = Math.round(cpuTime / cpuUsageFactor);
            boolean steps = cpuUsageFactor != 1.0 && cpuUsageFactor != 0.0;
            spin(steps, elapsedTime, cpuTime, elapsedTimer, cpuTimer);
        } else {
            CheckTools.error("Invalid runMode: {}", runMode);
        }

        if (this.testAllocator != null) {
            testAllocator.release();
        }

        long elapsed = elapsedTimer.elapsedMillis();
        // cpuTime is written before the volatile elapsedTime, so a thread that sees elapsedTime
        // other than -1 also sees the final cpuTime.
        this.cpuTime = cpuTimer.elapsedMillis();
        this.elapsedTime = elapsed;

        LOG.debug("End {}", formatCurrentThread());
    }

    String formatCurrentThread() {
        return Thread.currentThread().toString();
    }

    void spin(boolean steps, long elapsedTime, long cpuTime, Timer elapsedTimer, Timer cpuTimer) {
        LOG.info("plan: elapsed={}, cpu={} ({})", elapsedTime, cpuTime, formatCurrentThread());

        if (steps) {
            // Alternate between spinning for a CPU time step and sleeping to reach the planned CPU usage
            boolean run = true;
            while (run) {
                long startCpuTime = cpuTimer.elapsedMillis();
                // Each step spins at most stepTime and never more than the CPU still owed, with a
                // floor of 0.
                long planCpuTime = Math.max(Math.min(stepTime, cpuTime - startCpuTime), 0);

                ThreadTools.spinCpuTime(planCpuTime);
                long endCpuTime = cpuTimer.elapsedMillis();
                LOG.debug("planCpuTime={}, endCpuTime={}, realCpuTime={}", planCpuTime, endCpuTime, endCpuTime - startCpuTime);

                long startElapsedTime = elapsedTimer.elapsedMillis();
                long planElapsedTime;
                // In SpinElapsed mode, wall time past the plan ends the loop even if the CPU
                // target was not met.
                if (runMode == RunMode.SpinElapsed && startElapsedTime > elapsedTime) {
                    break;
                }
                // After the last CPU step the worker sleeps out the remaining planned wall time;
                // otherwise it sleeps until elapsed matches CPU divided by the factor, e.g. 50 ms
                // CPU at 0.25 targets 200 ms elapsed.
                if (endCpuTime >= cpuTime) {
                    planElapsedTime = Math.max(elapsedTime - startElapsedTime, 0);
                    run = false;
                } else {
                    planElapsedTime = Math.max(Math.round(endCpuTime / cpuUsageFactor) - startElapsedTime, 0);
                }
                ThreadTools.sleep(planElapsedTime);
                LOG.debug("planElapsedTime={}, endElapsedTime={}", planElapsedTime, elapsedTimer.elapsedMillis());
                LOG.debug("real: elapsed={}, cpu={}", elapsedTimer.elapsedMillis(), cpuTimer.elapsedMillis());
            }
        } else {
            // Unthrottled runs use runTime directly and ignore the planned times passed in.
            if (runMode == RunMode.SleepElapsed) {
                ThreadTools.sleep(runTime);
            } else if (runMode == RunMode.SpinElapsed) {
                ThreadTools.spinWait(runTime);
            } else if (runMode == RunMode.SpinCpuTime) {
                ThreadTools.spinCpuTime(runTime);
            } else {
                CheckTools.error("Invalid runMode: {}", runMode);
            }
        }

        LOG.info("real: elapsed={}, cpu={} ({})", elapsedTimer.elapsedMillis(), cpuTimer.elapsedMillis(), formatCurrentThread());
    }

    @Override
    public String toString() {
        // -1 marks a worker that has not finished yet.
        if (this.elapsedTime == -1) {
            return "running";
        }
        return StringFormatter.format("elapsedTime: {}, cpuTime: {}", this.elapsedTime, this.cpuTime);
    }
}
