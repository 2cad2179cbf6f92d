package com.renmevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

/** Test-only: gives a paid program of the running replacement server a promotion code (its own data lists none). */
public final class Promotions {
    private Promotions() {
    }

    public static String add(BackendServer server, String programCode, String code) {
        synchronized (server.store) {
            JsonArray codes = server.data.programs.get(programCode).getAsJsonArray("promoCodes");
            if (!codes.contains(new JsonPrimitive(code))) {
                codes.add(code);
            }
        }
        return code;
    }
}
