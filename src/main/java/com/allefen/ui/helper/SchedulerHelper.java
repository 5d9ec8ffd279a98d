package com.allefen.ui.helper;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.util.PrefUtil;

/**
 * Whether the user's scheduled remote actions are running, during which no power wall ad is loaded.
 */
public final class SchedulerHelper {

    /** Preference holding the scheduler's state value. */
    public static final String PREF_STATE = "scheduler_state";

    public enum SchedulerState {
        SCHEDULER_ACTIVE("scheduler active"), SCHEDULER_INACTIVE("scheduler inactive");

        private final String value;

        SchedulerState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final SchedulerHelper INSTANCE = new SchedulerHelper();

    private SchedulerHelper() {
    }

    public static SchedulerHelper getInstance() {
        return INSTANCE;
    }

    public boolean isSchedulerActive() {
        return SchedulerState.SCHEDULER_ACTIVE.getValue()
                .equals(PrefUtil.getString(AppContext.get(ConfigKey.APP_CONTEXT), PREF_STATE));
    }
}
