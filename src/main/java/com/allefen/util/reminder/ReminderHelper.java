package com.allefen.util.reminder;

import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ReminderType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Answers whether an airing has a reminder, from the program ids its maker holds reminders for.
 */
public class ReminderHelper {
    private final Set<String> remindedProgramIds;

    public ReminderHelper(Collection<String> remindedProgramIds) {
        this.remindedProgramIds = new HashSet<>(remindedProgramIds);
    }

    public ReminderType getReminderType(ProgramAiring airing) {
        return airing.getProgram() != null && remindedProgramIds.contains(airing.getProgram().getId())
                ? ReminderType.REMINDED : ReminderType.NO_REMINDER;
    }
}
