/*
 * Runs a list of Runnable tasks in rounds, each round calling the tasks once in list order, until
 * an iteration limit, a time budget or a caller's condition ends the run. The fluent setters set
 * these shared limits before run is called, and -1 turns off numIters or maxRuntime. run first
 * checks that some limit is active, then calls runIteration once per round. runIteration checks
 * time and condition before each task and reports whether the round finished.
 */
package org.zalsario.brownies.test;

import ch.qos.logback.classic.Logger;

import java.util.function.Supplier;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.Timer;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.memory.MemoryTools;
import org.zalsario.brownies.core.strings.StringPrinter;

public class TestWorkers implements Runnable {


    static final Logger LOG = LogbackTools.getLogger();


    /**
     * The tasks, run in index order in every round.
     */
    IList<Runnable> runnables;
    /**
     * With the defaults a run ends after one round, or earlier if 10000 ms have passed before a
     * task starts.
     */
    int numIters = 1;
    int maxRuntime = 10000;
    /**
     * Polled before each task, not once per round; it must not return null, because the comparison
     * unboxes the result.
     */
    Supplier<Boolean> stopCondition;
    boolean forceGc;


    public TestWorkers(Runnable... runnables) {
        this.runnables = GapList.create(runnables);
    }

    public TestWorkers(IList<Runnable> runnables) {
        this.runnables = GapList.create(runnables);
    }


    public TestWorkers setNumIters(int numIters) {
        this.numIters = numIters;
        return this;
    }

    public TestWorkers setMaxRuntime(int maxRuntime) {
        this.maxRuntime = maxRuntime;
        return this;
    }

    public TestWorkers setStopCondition(Supplier<Boolean> stopCondition) {
        this.stopCondition = stopCondition;
        return this;
    }

    public TestWorkers setForceGc(boolean forceGc) {
        this.forceGc = forceGc;
        return this;
    }


    @Override
    public void run() {
        boolean canStop = false;

        StringPrinter buf = new StringPrinter().setElemMarker(", ");
        buf.print("Run will be stopped: ");
        if (numIters != -1) {
            buf.add("after {} iterations", numIters);
            canStop = true;
        }
        if (maxRuntime != -1) {
            buf.add("after {} ms", maxRuntime);
            canStop = true;
        }
        if (stopCondition != null) {
            buf.add("after {} ms", maxRuntime);
            canStop = true;
        }
        // With numIters and maxRuntime both -1 and no stop condition the loop could never end, so
        // this check rejects that setup.
        CheckTools.check(canStop, "You must specify number of iterations / max runtime / stop condition");
        LOG.debug("{}", buf);

        int iter = 0;
        // Started once, so maxRuntime bounds the total over all rounds, not each round.
        Timer t = new Timer();
        boolean run = true;
        while (run) {
            // Example: numIters 3 runs rounds 0, 1 and 2, then stops here with iter at 3.
            if ((numIters != -1) && (iter >= numIters)) {
                LOG.debug("Stopping run - number of iterations {} reached", numIters);
                break;
            }
            LOG.debug("Iteration {}", iter);
            run = runIteration(t);
            // Also runs after a round that runIteration ended early.
            if (forceGc) {
                MemoryTools.allocUntilGc();
            }
            iter++;
        }
    }

    boolean runIteration(Timer t) {
        for (int r = 0; r < runnables.size(); r++) {
            // Checked only between tasks, so a task that starts just under the limit can push the
            // total well past it.
            if (maxRuntime != -1) {
                if (t.elapsedMillis() > maxRuntime) {
                    LOG.debug("Stopping run - max runtime of {} ms reached", maxRuntime);
                    return false;
                }
            }
            if (stopCondition != null) {
                if (stopCondition.get() == true) {
                    LOG.debug("Stopping run - stop condition evaluated to true");
                    return false;
                }
            }
            LOG.info("Runnable {}", r);
            runnables.get(r).run();
        }
        return true;
    }

}
