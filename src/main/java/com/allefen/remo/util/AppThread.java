package com.allefen.remo.util;

/**
 * Completion callbacks for work whose result is handed back later.
 */
public final class AppThread {

    private AppThread() {
    }

    /**
     * Receives whether the caller should go on with the result, the result itself (may be null) and
     * a message describing it.
     */
    public interface OnComplete<T> {
        void execute(boolean shouldContinue, T result, String message);
    }
}
