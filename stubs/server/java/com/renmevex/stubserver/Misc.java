// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// Trackers and badges, reminders, messages, badge counts, push settings, devices, the activity
// device cloud (fitbit/* paths) and client logs.
package com.renmevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import static com.renmevex.stubserver.BackendServer.*;

final class Misc {
    private Misc() { }

    static void register(BackendServer s) {
        Store st = s.store;
        Data d = s.data;

        // ---------------------------------------------------------- trackers
        s.secured("tracker/getTrackerDetails", c -> {
            if (!bool(c.body, "getBadges", false)) return o("trackers", arr(c.user.trackers));
            JsonObject t = tracker(c.user, c.l("trackerId", -1));
            long from = time(c.s("startDate")), to = c.s("endDate").isEmpty() ? System.currentTimeMillis() : time(c.s("endDate"));
            return o("trackers", a(o("trackerId", num(t, "trackerId", 0), "badges", badges(d, c.user, t, from, to))));
        });

        s.secured("tracker/configureTracker", c -> {
            long typeId = c.l("trackerTypeId", -1);
            String typeName = str(objOf(d.masters, "trackerTypeMap"), String.valueOf(typeId));
            if (typeName.isEmpty()) throw bad("Unknown trackerTypeId " + typeId);
            long id = c.l("trackerId", 0);
            JsonObject old = id > 0 ? tracker(c.user, id) : null;
            JsonArray goals = new JsonArray();
            for (JsonElement x : arrOf(c.body, "trackerGoalList")) {
                JsonObject g = x.getAsJsonObject();
                long rt = num(g, "trackerReadingTypeId", -1);
                if (!objOf(d.masters, "trackerReadingTypeMap").has(String.valueOf(rt))) throw bad("Unknown trackerReadingTypeId " + rt);
                JsonObject goal = goal(d, st.id(), rt, str(g, "goalUnit"), dbl(g, "goalUpperLimit", Double.NaN), dbl(g, "goalLowerLimit", Double.NaN), num(g, "setNumber", 0));
                if (g.has("medInfoId") || g.has("medName")) {
                    JsonObject med = null;
                    for (JsonObject m : c.user.meds) if (num(m, "medInfoId", -1) == num(g, "medInfoId", -2)) med = m;
                    goal.add("medInfoOutDTO", o("medInfoId", num(g, "medInfoId", 0), "medName", str(g, "medName"), "strength", str(g, "strength"),
                            "strengthUnitName", str(g, "strengthUnit"), "medTypeId", med == null ? 1 : num(med, "medTypeId", 1),
                            "instructions", str(med, "instructions"), "prescribedBy", str(med, "prescribedBy"), "reason", str(g, "reason")));
                }
                goals.add(goal);
            }
            JsonArray schedule = new JsonArray();
            for (JsonElement x : arrOf(c.body, "scheduleList")) {
                JsonObject sc = x.getAsJsonObject();
                JsonArray rem = new JsonArray();
                for (JsonElement y : arrOf(sc, "scheduleTimeList")) {
                    JsonObject r = y.getAsJsonObject();
                    rem.add(o("id", st.id(), "reminderMessage", str(r, "reminderMessage"), "isNotification", bool(r, "isNotification", true),
                            "isActive", bool(r, "isActive", true), "reminderModeIds", arrOf(r, "reminderModeIdList"), "scheduletime", num(r, "scheduleTime", 0),
                            "reminderOffset", num(r, "reminderOffset", 0), "reminderTypeId", num(r, "reminderTypeId", 2)));
                }
                schedule.add(o("pattern", o("rrule", str(sc, "recurrenceRule")), "reminder", rem));
            }
            JsonObject od = objOf(old, "trackerDetails");
            String display = str(objOf(d.masters, "trackerTypeDisplayNameMap"), typeName);
            JsonObject t = tracker(d, old == null ? st.id() : id, old == null ? "SELF_CREATED" : str(old, "trackerCreator"), typeId,
                    c.s("trackerName").isEmpty() ? display : c.s("trackerName"), old == null ? display : str(od, "description"), bool(c.body, "active", true),
                    c.s("startDate").isEmpty() ? (old == null ? fmtDate(System.currentTimeMillis()) : str(od, "startDate")) : c.s("startDate"), c.s("endDate"), goals, schedule);
            if (old != null) c.user.trackers.set(c.user.trackers.indexOf(old), t); else c.user.trackers.add(t);
            return o("trackerId", num(t, "trackerId", 0));
        });

        s.secured("reminder/dismissChecklist", c -> {
            JsonObject t = tracker(c.user, c.l("trackerId", -1));
            if (!t.has("dismissedChecklists")) t.add("dismissedChecklists", new JsonArray());
            t.getAsJsonArray("dismissedChecklists").add(o("at", fmt(System.currentTimeMillis()), "checklistData", c.body.get("checklistData")));
            return o("status", "SUCCESS");
        });

        // ---------------------------------------------------------- messages
        s.secured("messages/getAllMessageThreads", c -> {
            boolean unreadOnly = "UNREAD".equalsIgnoreCase(c.s("readStatus"));
            List<Store.MsgThread> list = new ArrayList<>();
            for (Store.MsgThread t : st.threads.values())
                if (t.ownerId == c.user.id && !t.messages.isEmpty() && (!unreadOnly || Store.unread(t, c.user.id) > 0)) list.add(t);
            list.sort((x, y) -> Long.compare(time(str(last(y), "recordedTimestamp")), time(str(last(x), "recordedTimestamp"))));
            long size = c.l("pageSize", 20), from = Math.max(0, c.l("pageNumber", 1) - 1) * size;
            JsonObject r = new JsonObject();
            for (long i = from; i < list.size() && i < from + size; i++) {
                Store.MsgThread t = list.get((int) i);
                Store.Entry e = t.logId == null ? null : st.entry(c.user, t.logId);
                r.add(String.valueOf(t.id), o("log", e != null ? Logs.logJson(s, c, c.user, e) : messageLog(c.user, t), "messageDetails", newestFirst(t)));
            }
            return r;
        });

        s.secured("messages/getMessagesFromThread", c -> {
            JsonObject r = new JsonObject();
            for (long id : ids(arrOf(c.body, "messageThreadIds"))) {
                Store.MsgThread t = thread(st, c.user, id);
                JsonArray msgs = newestFirst(t);
                markRead(t, c.user.id);
                r.add(String.valueOf(id), msgs);
            }
            return r;
        });

        s.secured("messages/getMessageInfo", c -> {
            Store.MsgThread t = thread(st, c.user, c.l("messageInfoId", -1));
            // in thread order: the app replies to the first message's receiver, the provider that the user wrote to
            JsonArray msgs = new JsonArray();
            t.messages.forEach(m -> msgs.add(m.deepCopy()));
            return o("messageThreadId", t.id, "messages", msgs);
        });

        s.secured("messages/getMessageUnreadCount", c -> {
            int unread = 0, total = 0;
            for (Store.MsgThread t : st.threads.values()) {
                if (t.ownerId != c.user.id) continue;
                // a thread of no log entry stands in the journal as a message entry with its first message's id
                if (c.l("logId", -1) > 0 && (t.logId == null ? num(t.messages.get(0), "id", 0) : t.logId) != c.l("logId", -1)) continue;
                unread += Store.unread(t, c.user.id);
                total += t.messages.size();
            }
            return o("unreadCount", unread, "totalCount", total);
        });

        s.secured("messages/insertMessageInfo", c -> {
            if (c.s("content").trim().isEmpty()) throw bad("content is required");
            for (long r : ids(arrOf(c.body, "receiverIdList"))) if (!d.providers.containsKey(r)) throw bad("Unknown receiver " + r);
            int threadId = (int) c.l("messageThreadId", 0);
            Integer logId = null;
            if (threadId > 0) thread(st, c.user, threadId);
            else if (c.l("logId", -1) > 0) {
                Store.Entry e = Logs.need(st, c.user, c.l("logId", -1));
                logId = e.id;
                threadId = e.threadId == null ? 0 : e.threadId;
            }
            JsonObject m = st.message(c.user, threadId, logId, c.l("logTypeId", 22), c.s("content"), c.s("timezone"), c.s("recordedTimestamp"), arrOf(c.body, "receiverIdList"));
            if (logId != null) st.entry(c.user, logId).threadId = (int) num(m, "messageThreadId", 0);
            return o("messageId", num(m, "id", 0), "messageThreadId", num(m, "messageThreadId", 0));
        });

        // the care team's side, as the providers' portal would call it: a provider of the user's program answers a thread
        s.open("messages/replyAsProvider", c -> {
            if (c.s("content").trim().isEmpty()) throw bad("content is required");
            Store.MsgThread t = st.threads.get((int) c.l("messageThreadId", -1));
            if (t == null) throw notFound("No message thread " + c.l("messageThreadId", -1));
            Store.User u = st.users.get(t.ownerId);
            long providerId = c.l("providerId", -1);
            boolean careTeam = false;
            for (Store.Sub sub : u.programs.values()) careTeam |= sub.status == 1 && ids(arrOf(d.programs.get(sub.code), "providers")).contains(providerId);
            if (!careTeam) throw new ApiError(403, 403, "Provider " + providerId + " is not in this user's care team");
            JsonObject p = d.providers.get(providerId);
            markRead(t, (int) providerId); // the provider has read the thread that it answers
            JsonObject m = st.add(t, providerId, str(p, "firstName"), str(p, "lastName"), c.s("content"), "", "", a(u.id));
            return o("messageId", num(m, "id", 0), "messageThreadId", t.id);
        });

        // ---------------------------------------------------------- notifications and push
        s.secured("notification/getTotalUnreadSystemBadgeCount", c -> {
            int msgs = 0, notes = 0;
            for (Store.MsgThread t : st.threads.values()) if (t.ownerId == c.user.id) msgs += Store.unread(t, c.user.id);
            for (JsonObject n : c.user.notifications) if (!bool(n, "readStatus", false)) notes++;
            return o("unreadMessageCount", msgs, "unreadNotificationCount", notes, "totalUnreadSystemBadgeCount", msgs + notes);
        });

        s.secured("notification/updateUserPushSettings", c -> {
            if (c.s("pushToken").isEmpty()) throw bad("pushToken is required");
            c.user.push = o("deviceId", c.s("deviceId"), "pushToken", c.s("pushToken"), "appTypeId", c.l("appTypeId", 2), "updated", fmt(System.currentTimeMillis()));
            return o("status", "SUCCESS", "deviceId", c.s("deviceId"));
        });

        // ---------------------------------------------------------- devices
        s.secured("device/insertEquipmentDetails", c -> {
            if (c.s("manufacturerName").isEmpty()) throw bad("manufacturerName is required");
            c.user.devices.removeIf(x -> !c.s("bluetoothMacId").isEmpty() && str(x, "bluetoothMacId").equalsIgnoreCase(c.s("bluetoothMacId")));
            c.user.devices.add(o("manufacturer", c.s("manufacturerName"), "model", c.s("model"), "bluetoothMacId", c.s("bluetoothMacId"),
                    "serialNo", c.s("serialNo"), "added", fmt(System.currentTimeMillis())));
            return o("status", "SUCCESS");
        });

        s.secured("device/getEquipmentDetailsList", c -> {
            JsonArray r = arr(c.user.devices);
            Set<String> seen = new HashSet<>();
            for (JsonObject x : c.user.devices) seen.add(str(x, "manufacturer"));
            for (Store.Entry e : c.user.logs) {
                String m = str(objOf(e.details, "equipmentDetails"), "manufacturer");
                if (!e.deleted && !m.isEmpty() && seen.add(m)) r.add(o("manufacturer", m, "model", str(objOf(e.details, "equipmentDetails"), "model")));
            }
            return r;
        });

        // ---------------------------------------------------------- activity device cloud (paths named by the app)
        s.secured("fitbit/isUserPresent", c -> o("userStatus", c.user.cloudPaired));

        s.secured("fitbit/unpairFitbitUser", c -> {
            if (!c.user.cloudPaired) throw new ApiError(400, 22, "No activity account is connected");
            c.user.cloudPaired = false;
            return o("status", "SUCCESS");
        });

        s.secured("fitbit/pullActivitiesSleep", c -> o("message", pull(s, c.user, c.s("date"))));

        s.open("addClientlog", c -> {
            JsonObject e = o("at", fmt(System.currentTimeMillis()), "data", c.body);
            BackendServer.Part f = c.parts.get("file");
            if (f != null) e.addProperty("fileBytes", f.data.length);
            st.clientLogs.add(e);
            if (st.clientLogs.size() > 500) st.clientLogs.remove(0);
            return o("status", "SUCCESS");
        });
    }

    // ---------------------------------------------------------------- trackers

    static JsonObject tracker(Store.User u, long id) {
        for (JsonObject t : u.trackers) if (num(t, "trackerId", -1) == id) return t;
        throw notFound("No tracker " + id);
    }

    static JsonObject tracker(Data d, long id, String creator, long typeId, String name, String desc, boolean active, String start, String end, JsonArray goals, JsonArray schedule) {
        String typeName = str(objOf(d.masters, "trackerTypeMap"), String.valueOf(typeId));
        String display = str(objOf(d.masters, "trackerTypeDisplayNameMap"), typeName);
        return o("trackerId", id, "trackerCreator", creator, "trackerDetails", o("categoryId", num(objOf(d.masters, "trackerTypeTrackerCategoryMap"), String.valueOf(typeId), 0),
                "trackerTypeId", typeId, "trackerName", name, "description", desc, "displayMessage", desc, "badgeTitle", display + " goal met",
                "trackerTypeDescription", display, "isActive", active, "startDate", start, "endDate", end, "goal", o("trackerGoals", goals), "schedule", schedule));
    }

    static JsonObject goal(Data d, long id, long rt, String unit, double upper, double lower, long setNumber) {
        JsonObject g = o("id", id, "trackerReadingTypeId", rt, "goalUnit", unit, "setNumber", setNumber);
        if (!Double.isNaN(upper)) {
            double[] v = d.both(unit, upper);
            g.addProperty("upperLimitImperial", v[0]); g.addProperty("upperLimitMetric", v[1]);
            g.addProperty("targetImperial", v[0]); g.addProperty("targetMetric", v[1]);
        }
        if (!Double.isNaN(lower)) {
            double[] v = d.both(unit, lower);
            g.addProperty("lowerLimitImperial", v[0]); g.addProperty("lowerLimitMetric", v[1]);
        }
        return g;
    }

    /** A tracker built from a program template of programs.json. */
    static JsonObject fromTemplate(Data d, long id, String creator, JsonObject t, long start) {
        JsonArray goals = new JsonArray(), rem = new JsonArray();
        for (JsonElement x : arrOf(t, "goals")) {
            JsonObject g = x.getAsJsonObject();
            goals.add(goal(d, 0, num(g, "trackerReadingTypeId", 0), str(g, "goalUnit"), dbl(g, "upper", Double.NaN), dbl(g, "lower", Double.NaN), 0));
        }
        for (JsonElement x : arrOf(t, "reminders")) {
            JsonObject r = x.getAsJsonObject();
            // the app keeps a reminder's time as ms from local midnight
            String[] hm = str(r, "time").split(":");
            long timeOfDay = Integer.parseInt(hm[0]) * 3600_000L + (hm.length > 1 ? Integer.parseInt(hm[1]) : 0) * 60_000L;
            rem.add(o("id", 0, "reminderMessage", str(r, "message"), "isNotification", true, "isActive", true, "reminderModeIds", a(1, 2),
                    "scheduletime", timeOfDay, "reminderOffset", 0, "reminderTypeId", 2));
        }
        long typeId = num(t, "trackerTypeId", 0);
        String display = str(objOf(d.masters, "trackerTypeDisplayNameMap"), str(objOf(d.masters, "trackerTypeMap"), String.valueOf(typeId)));
        return tracker(d, id, creator, typeId, display, str(t, "description"), true, fmtDate(start), "", goals, a(o("pattern", o("rrule", str(t, "rrule")), "reminder", rem)));
    }

    static void giveIds(Store st, JsonObject tracker) {
        JsonObject det = objOf(tracker, "trackerDetails");
        for (JsonElement g : arrOf(objOf(det, "goal"), "trackerGoals")) g.getAsJsonObject().addProperty("id", st.id());
        for (JsonElement sc : arrOf(det, "schedule"))
            for (JsonElement r : arrOf(sc.getAsJsonObject(), "reminder")) r.getAsJsonObject().addProperty("id", st.id());
    }

    /** Daily badge details of a tracker's first goal, computed from the journal. */
    static JsonArray badges(Data d, Store.User u, JsonObject t, long from, long to) {
        JsonObject det = objOf(t, "trackerDetails");
        JsonArray goals = arrOf(objOf(det, "goal"), "trackerGoals");
        JsonArray out = new JsonArray();
        if (goals.size() == 0) return out;
        JsonObject g = goals.get(0).getAsJsonObject();
        long rt = num(g, "trackerReadingTypeId", 0);
        long logReading = num(objOf(d.masters, "trackerReadingTypeReadingTypeMap"), String.valueOf(rt), -1);
        boolean latest = num(objOf(d.masters, "trackerTypeBadgeCalcLogicMap"), str(det, "trackerTypeId"), 1) == 3;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        for (int i = 0; i < 92 && day.getTimeInMillis() <= to; i++, day.add(Calendar.DATE, 1)) {
            String date = fmtDate(day.getTimeInMillis());
            double imp = 0, met = 0;
            int count = 0;
            for (Store.Entry e : u.logs) {
                if (e.deleted || !fmtDate(e.time).equals(date)) continue;
                if (rt == 5 && e.type == 9) { imp += dbl(e.details, "totalCalories", 0); met = imp; count++; }
                else if (rt == 82 && e.type == 21 && num(e.details, "isConsumed", 0) == 1) { imp++; met++; count++; }
                else for (JsonElement r : arrOf(e.details, "readings"))
                    if (num(r.getAsJsonObject(), "readingTypeId", -2) == logReading) {
                        double vi = dbl(r.getAsJsonObject(), "readingImperial", 0), vm = dbl(r.getAsJsonObject(), "readingMetric", 0);
                        if (latest) { imp = vi; met = vm; } else { imp += vi; met += vm; }
                        count++;
                    }
            }
            if (count == 0) continue;
            out.add(o("date", date, "badgeDetails", a(o("goalUnit", str(g, "goalUnit"), "readingImperial", Data.round(imp), "readingMetric", Data.round(met),
                    "goalUpperLimitImperial", dbl(g, "upperLimitImperial", -1), "goalLowerLimitImperial", dbl(g, "lowerLimitImperial", -1),
                    "goalUpperLimitMetric", dbl(g, "upperLimitMetric", -1), "goalLowerLimitMetric", dbl(g, "lowerLimitMetric", -1),
                    "targetImperial", dbl(g, "targetImperial", -1), "targetMetric", dbl(g, "targetMetric", -1), "goalPrecision", 0, "readingCount", count,
                    "medInfoId", num(objOf(g, "medInfoOutDTO"), "medInfoId", -1)))));
        }
        return out;
    }

    // ---------------------------------------------------------------- messages

    static Store.MsgThread thread(Store st, Store.User u, long id) {
        Store.MsgThread t = st.threads.get((int) id);
        if (t == null || t.ownerId != u.id) throw notFound("No message thread " + id);
        return t;
    }

    static JsonObject last(Store.MsgThread t) { return t.messages.get(t.messages.size() - 1); }

    static JsonArray newestFirst(Store.MsgThread t) {
        JsonArray r = new JsonArray();
        for (int i = t.messages.size() - 1; i >= 0; i--) r.add(t.messages.get(i).deepCopy());
        return r;
    }

    static void markRead(Store.MsgThread t, int userId) {
        for (JsonObject m : t.messages)
            for (JsonElement r : arrOf(m, "receiverOutDTO"))
                if (num(r.getAsJsonObject(), "receiverId", -1) == userId) r.getAsJsonObject().addProperty("readStatus", true);
    }

    /** The journal shape of a message thread that belongs to no log entry (category 22). */
    static JsonObject messageLog(Store.User u, Store.MsgThread t) {
        JsonObject first = t.messages.get(0);
        return o("categoryType", 22, "messageThreadId", t.id, "messageCount", t.messages.size(), "unreadCount", Store.unread(t, u.id), "likedUserIds", new JsonArray(),
                "details", o("id", num(first, "id", 0), "userId", u.id, "mode", 2, "content", str(first, "content"), "recordedTimestamp", str(first, "recordedTimestamp"),
                        "timezone", str(first, "timezone"), "receiverOutDTO", arrOf(first, "receiverOutDTO"), "mediaFiles", new JsonArray()));
    }

    // ---------------------------------------------------------------- device cloud sync

    /** Writes the synced activity and sleep of one day into the journal (replacing an earlier sync). */
    static String pull(BackendServer s, Store.User u, String date) {
        if (!u.cloudPaired) throw new ApiError(400, 22, "No activity account is connected");
        long now = System.currentTimeMillis();
        u.cloudPulls.removeIf(t -> now - t > 60_000);
        if (u.cloudPulls.size() >= 5) throw new ApiError(429, 23, "Too many sync requests, please try again in a minute");
        u.cloudPulls.add(now);
        String day = date.isEmpty() ? fmtDate(now) : fmtDate(time(date));
        for (Store.Entry e : u.logs) if (day.equals(str(e.details, "syncedFor"))) e.deleted = true;
        Random r = new Random((day + u.id).hashCode());
        long end = time(day) + 23 * 3600_000L;
        int steps = 3000 + r.nextInt(9000);
        Store.Entry w = Logs.newEntry(s.store, u, 5);
        w.time = Math.min(end, now);
        JsonArray types = new JsonArray(), rd = new JsonArray();
        Object[][] act = {{"STEPS", steps, "STRIDES"}, {"DISTANCE", Data.round(steps * 0.00047), "mi"}, {"CALORIES", steps / 20, "cal"},
                {"DURATION", 20 + r.nextInt(60), "min"}, {"FLOORS", r.nextInt(15), "COUNT"}};
        for (Object[] x : act) rd.add(o("readingType", x[0], "readingValue", x[1], "unit", x[2]));
        w.details = o("readingId", w.id, "name", "Synced activity", "mode", 1, "syncedFor", day, "actualTime", fmt(w.time), "timeZoneString", TimeZone.getDefault().getID(),
                "readings", Logs.readings(s.store, s.data, w, rd, 2, types), "metaInfo", new JsonObject());
        int sleep = 360 + r.nextInt(150), awake = r.nextInt(30);
        long wake = time(day) + 7 * 3600_000L;
        Store.Entry sl = Logs.newEntry(s.store, u, 11);
        sl.time = wake;
        rd = new JsonArray();
        Object[][] sle = {{"SLEEP_DURATION", sleep, "min"}, {"AWAKE_COUNT", 1 + r.nextInt(4), "COUNT"}, {"AWAKE_DURATION", awake, "min"},
                {"EFFICIENCY", 80 + r.nextInt(18), "COUNT"}, {"TIME_IN_BED", sleep + awake + 15, "min"}, {"RESTLESS_COUNT", r.nextInt(6), "COUNT"},
                {"RESTLESS_DURATION", r.nextInt(20), "min"}, {"MINUTES_AFTER_WAKEUP", r.nextInt(10), "min"}, {"SLEEP_START", wake - (sleep + awake + 15) * 60_000L, "COUNT"}};
        for (Object[] x : sle) rd.add(o("readingType", x[0], "readingValue", x[1], "unit", x[2]));
        sl.details = o("readingId", sl.id, "name", "Synced sleep", "mode", 1, "syncedFor", day, "actualTime", fmt(sl.time), "timeZoneString", TimeZone.getDefault().getID(),
                "readings", Logs.readings(s.store, s.data, sl, rd, 2, types), "metaInfo", new JsonObject());
        return "Synced activity (" + steps + " steps) and sleep (" + sleep / 60 + " hr " + sleep % 60 + " min) for " + day;
    }
}
