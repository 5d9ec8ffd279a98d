/*
 * Checks that PriorityExecutor drains its queue by priority once its only worker is freed. Because
 * tasks are read only after shutdown and termination, the list shows the order in which they ran.
 */
package com.allefen.remo;

import static org.junit.Assert.assertEquals;

import com.allefen.remo.util.PriorityExecutor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PriorityExecutorTest {

    /**
     * One thread, held busy while a caller's tasks and a Callable queue up: they then run highest
     * priority first, and the Callable's Future gives its value.
     */
    @Test
    public void queuedImportantTasksRunHighestPriorityFirst() throws Exception {
        // A core and maximum size of 1 gives one worker, so every later task waits in the queue
        // while the first one blocks on the gate.
        PriorityExecutor executor = new PriorityExecutor(1, 1, 0, TimeUnit.SECONDS);
        final CountDownLatch gate = new CountDownLatch(1);
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Priorities are submitted as 1, 10, -5, 5, so the expected list can only come from
        // sorting by priority, not from the order of submission.
        for (final int priority : new int[] {1, 10, -5, 5}) {
            executor.submit(new PriorityExecutor.Important() {
                @Override
                protected int getPriority() {
                    return priority;
                }

                @Override
                public void run() {
                    order.add(priority);
                }
            });
        }
        // The plain Runnable and the Callable set no priority and end up after 1 and before -5,
        // where a priority of 0 would place them.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                order.add(0);
            }
        });
        Future<String> callable = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                order.add(0);
                return "called";
            }
        });
        gate.countDown();
        // shutdown still runs the queued tasks, and awaitTermination waits for them; its result is
        // not checked, so a timeout shows up as a wrong order.
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(10, 5, 1, 0, 0, -5), order);
        assertEquals("called", callable.get());
    }
}
