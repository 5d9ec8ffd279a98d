package com.allefen.content.model;

import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;

/**
 * A program as shown in a list: the library it airs in, its schedule (null for on-demand) and its
 * details.
 */
public class ProgramAiring {
    private final String libraryId;
    private final Schedule schedule;
    private final ProgramDetails program;

    public ProgramAiring(String libraryId, Schedule schedule, ProgramDetails program) {
        this.libraryId = libraryId;
        this.schedule = schedule;
        this.program = program;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public ProgramDetails getProgram() {
        return program;
    }
}
