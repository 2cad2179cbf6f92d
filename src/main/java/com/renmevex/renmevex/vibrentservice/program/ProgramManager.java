/*
 * Keeps one process-wide list of Program objects behind a lazily created singleton, looks programs
 * up by id, and inserts or replaces them by id. The list is static, so it outlives any single
 * manager object and is created only once.
 */
package com.renmevex.renmevex.vibrentservice.program;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.entitiy.Program;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProgramManager {

    private static ProgramManager sInstance;
    /**
     * Static list shared by every caller of getInstance; it is created only on the first
     * construction.
     */
    private static List<Program> sPrograms;
    private Context mContext;

    private ProgramManager(Context context) {
        if (sPrograms == null) {
            sPrograms = new ArrayList<Program>();
            syncPrograms(true);
        }
        mContext = context;
    }

    /**
     * Not synchronized; the first caller's context is the one kept.
     */
    public static ProgramManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProgramManager(context);
        }
        return sInstance;
    }

    private void syncPrograms(boolean runAsTask) {
    }

    /**
     * Linear scan that returns the first program whose id matches, or null when none does.
     */
    public Program findProgramById(long id) {
        Program p = null;
        Iterator<Program> iterator = sPrograms.iterator();
        while (iterator.hasNext()) {
            Program program = iterator.next();
            if (program.getId() == id) {
                p = program;
                break;
            }
        }
        return p;
    }

    /**
     * Upsert by id: an existing entry is replaced at the same index so list order is kept,
     * otherwise the program is appended at the end.
     */
    public void addProgram(Program program) {
        Program existing = findProgramById(program.getId());
        if (existing == null) {
            sPrograms.add(program);
        } else {
            int index = sPrograms.indexOf(existing);
            sPrograms.set(index, program);
        }
    }
}
