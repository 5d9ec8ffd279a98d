package com.allefen.remo.util;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool executor that favours tasks based on priority.
 */
public class PriorityExecutor extends ThreadPoolExecutor {

    /**
     * Creates a new thread pool executor.
     * <p><code>Important</code> runnables defines priority for nested runnable
     * @param corePoolSize    the number of threads to keep in the pool, even if they are
     *                        idle
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime   when the number of threads is greater than the core, this is
     *                        the maximum time that excess idle threads will wait for new tasks
     *                        before terminating.
     * @param unit            the time unit for the keepAliveTime argument
     */
    public PriorityExecutor(
        final int corePoolSize,
        final int maximumPoolSize,
        final long keepAliveTime,
        final TimeUnit unit) {
        // The priority queue is unbounded, so the pool never grows past corePoolSize and
        // maximumPoolSize has no effect. 11 is the queue's usual initial capacity, and the queue
        // grows as needed.
        super(
            corePoolSize,
            maximumPoolSize,
            keepAliveTime,
            unit,
            new PriorityBlockingQueue<Runnable>(
                11,
                new PriorityTaskComparator()));
    }

    /**
     * Provides default Priority for default runnables and extracts priority for <code>Important</code> runnables
     */
    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Runnable runnable, T value) {
        // Plain runnables get priority 0. Only tasks given to submit() pass through here. The
        // comparator casts every queued item to PriorityTask, so tasks handed straight to
        // execute() must not reach the queue.
        return new PriorityTask<T>(
            runnable instanceof Important
                ? ((Important) runnable).getPriority()
                : 0,
            runnable, value);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Callable<T> callable) {
        return new PriorityTask<T>(0, callable);
    }

    /**
     * Extended runnable that provides priority
     */
    public abstract static class Important implements Runnable {
        /**
         * Provides priority for this task. Default is <i>normal priority</i>
         * @return task priority
         */
        protected int getPriority() {
            // Android's default thread priority, which is the same value plain runnables receive.
            return android.os.Process.THREAD_PRIORITY_DEFAULT;
        }

        abstract public void run();
    }

    /**
     * FutureTask that allows to compare inner tasks by priority.
     */
    private static final class PriorityTask<T> extends FutureTask<T>
        implements Comparable<PriorityTask<T>> {

        private final int priority;

        public PriorityTask(final int priority, final Callable<T> tCallable) {
            super(tCallable);
            this.priority = priority;
        }

        public PriorityTask(final int priority, final Runnable runnable, final T result) {
            super(runnable, result);
            this.priority = priority;
        }

        /**
         * Larger priority values sort first. For example, with this=5 and another=10, l=5 and the
         * result is 1, so this task runs after the other one. Equal priorities have no guaranteed
         * order, not even FIFO.
         */
        public int compareTo(final PriorityTask<T> another) {
            final long l = another.priority - this.priority;
            return 0 == l ? 0 : (0 > l ? -1 : 1);
        }
    }

    private static class PriorityTaskComparator<T> implements Comparator<Runnable> {
        @Override
        public int compare(final Runnable lhs, final Runnable rhs) {
            return ((PriorityTask) lhs).compareTo((PriorityTask) rhs);
        }
    }
}
