// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// Journal: getLogs, likes, media uploads and every log domain (phi, activity, habits, exercise,
// medication, custom forms, meals) plus the food and restaurant look-ups.
package com.renmevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import static com.renmevex.stubserver.BackendServer.*;

final class Logs {
    private Logs() { }

    static void register(BackendServer s) {
        Store st = s.store;
        Data d = s.data;

        s.secured("getLogs", c -> {
            long from = c.s("startDate").isEmpty() ? 0 : time(c.s("startDate")), to = c.s("endDate").isEmpty() ? Long.MAX_VALUE : time(c.s("endDate"));
            Set<Long> types = new HashSet<>(ids(arrOf(c.body, "logTypes")));
            boolean messages = bool(c.body, "includeMessages", false);
            List<Store.Entry> list = new ArrayList<>();
            for (Store.Entry e : c.user.logs)
                if (!e.deleted && e.time >= from && e.time <= to && (types.isEmpty() || types.contains(e.type)) && (messages || e.type != 22)) list.add(e);
            list.sort((x, y) -> Long.compare(y.time, x.time));
            List<JsonObject> out = new ArrayList<>();
            for (Store.Entry e : list) out.add(logJson(s, c, c.user, e));
            return o("logs", Programs.page(out, c.l("pageNumber", 1), c.l("pageSize", 20)), "totalCount", list.size());
        });

        s.secured("updateLikeStatus", c -> {
            Store.Entry e = need(st, c.user, c.l("logId", -1));
            if (bool(c.body, "likeStatus", true)) e.likes.add(c.user.id); else e.likes.remove(c.user.id);
            return o("status", "SUCCESS", "likeCount", e.likes.size());
        });

        s.secured("uploadMediaFile", c -> {
            BackendServer.Part p = c.parts.get("mediaFile");
            if (p == null || p.data.length == 0) throw bad("No media file in the request");
            Store.Entry e = need(st, c.user, c.l("logId", -1));
            int type = (int) c.l("fileType", 1), seq = (int) c.l("sequenceNo", e.media.size() + 1);
            Store.Media m = storeMedia(st, c.user, p, e.id, seq, type);
            e.media.add(m.id);
            return o("fileId", m.id, "fileUrl", mediaUrl(c, m), "sequenceNo", seq);
        });

        // ---------------------------------------------------------- measurements and workouts
        Api insert = c -> {
            long cat = c.l("categoryId", c.api.startsWith("activity/") ? 5 : -1);
            if (d.categoryName(cat).isEmpty()) throw bad("Unknown categoryId " + cat);
            boolean update = c.api.contains("update");
            Store.Entry e = update ? need(st, c.user, c.l("readingId", -1)) : newEntry(st, c.user, cat);
            e.time = time(c.s("measurementTimeStamp"));
            JsonArray types = new JsonArray();
            JsonObject meta = objOf(c.body, "readingMetaList").deepCopy();
            JsonObject det = o("readingId", e.id, "name", c.s("name").isEmpty() ? d.categoryName(cat) : c.s("name"), "mode", c.l("mode", 2),
                    "actualTime", fmt(e.time), "recordedTime", c.s("recordedTimeStamp"), "timeZoneString", tz(c.s("timezone")),
                    "readings", readings(st, d, e, arrOf(c.body, "readings"), d.dataSource(cat), types), "metaInfo", meta);
            String note = !c.s("note").isEmpty() ? c.s("note") : str(meta, "TEXTNOTE");
            if (!note.isEmpty()) { det.addProperty("textNote", note); meta.addProperty("textNote", note); meta.remove("TEXTNOTE"); }
            if (c.l("intensity", -1) >= 1) det.addProperty("intensity", c.l("intensity", 1));
            if (!c.s("manufacturer").isEmpty() || !c.s("model").isEmpty())
                det.add("equipmentDetails", o("manufacturer", c.s("manufacturer"), "model", c.s("model"), "serialNumber", c.s("serialNumber")));
            dropMedia(st, e, c.body, "deletedImages", "deletedAudios");
            e.details = det;
            return withMessage(st, c, e, o("readingId", e.id, "readingTypes", types));
        };
        for (String api : new String[]{"phi/insertReadings", "phi/updateReadings", "activity/insertWorkoutReadings", "activity/updateWorkoutReadings"})
            s.secured(api, insert);

        Api delete = c -> {
            List<Long> idList = new ArrayList<>();
            for (String k : new String[]{"readingIds", "customFormLogIds", "exerciseLogIds", "medlogIds", "mealIdList"}) idList.addAll(ids(arrOf(c.body, k)));
            int n = 0;
            for (long id : idList) { Store.Entry e = st.entry(c.user, id); if (e != null) { e.deleted = true; n++; } }
            if (n == 0) throw notFound("No log entry " + idList);
            return o("status", "SUCCESS", "deletedCount", n);
        };
        for (String api : new String[]{"phi/deleteReadings", "activity/deleteWorkoutReadings", "habits/deleteSmokeUrgeEntry", "exercise/deleteExerciseLog",
                "medication/deleteMedLog", "form/deleteCustomFormLogs", "food/deleteMeal"}) s.secured(api, delete);

        // ---------------------------------------------------------- habits
        s.secured("habits/createSmokeEntry", c -> {
            long typeId = c.l("smokingTypeId", 13);
            if (!objOf(d.masters, "readingType").has(String.valueOf(typeId))) throw bad("Unknown smokingTypeId " + typeId);
            Store.Entry e = newEntry(st, c.user, 7);
            e.time = time(c.s("actualTime"));
            int rid = st.id();
            long qty = c.l("quantity", 1);
            JsonObject meta = new JsonObject();
            Accounts.copy(c.body, meta, "mood", "availability", "othersSmoking", "location", "alcohol", "confidence", "textNote");
            e.details = o("readingId", e.id, "mode", 2, "actualTime", fmt(e.time), "recordedTime", c.s("recordedTime"), "timeZoneString", tz(c.s("timeZone")),
                    "readings", a(o("id", rid, "readingTypeId", typeId, "readingType", str(objOf(d.masters, "readingType"), String.valueOf(typeId)),
                            "readingImperial", qty, "readingMetric", qty, "unit", "COUNT")), "smokeMetaInfo", o("metaInfo", meta));
            return withMessage(st, c, e, o("readingId", e.id, "readingTypes", a(o("readingType", "CIGARETTES", "readingRecordId", rid))));
        });

        s.secured("habits/createUrgeEntry", c -> {
            Store.Entry e = newEntry(st, c.user, 8);
            e.time = time(c.s("actualTime"));
            int rid = st.id();
            long level = c.l("urgeLevel", 1);
            JsonObject meta = new JsonObject();
            Accounts.copy(c.body, meta, "mood", "availability", "location", "alcohol", "confidence", "textNote");
            e.details = o("readingId", e.id, "mode", 2, "actualTime", fmt(e.time), "recordedTime", c.s("recordedTime"), "timeZoneString", tz(c.s("timeZone")),
                    "readings", a(o("id", rid, "readingTypeId", d.readingIds.getOrDefault("URGE_LEVEL", 19), "readingType", "URGE_LEVEL",
                            "readingImperial", level, "readingMetric", level, "unit", "COUNT")),
                    "urgeMetaInfo", o("othersUrge", c.l("othersUrge", 0), "causeOfUrge", c.s("causeOfUrge"), "metaInfo", meta));
            return withMessage(st, c, e, o("readingId", e.id, "readingTypes", a(o("readingType", "URGE_LEVEL", "readingRecordId", rid))));
        });

        // ---------------------------------------------------------- exercise
        s.secured("exercise/insertExerciseLog", c -> {
            long cat = c.l("logTypeId", -1);
            if (d.dataSource(cat) != 4) throw bad("logTypeId " + cat + " is not an exercise log type");
            Store.Entry e = c.l("logId", -1) > 0 ? need(st, c.user, c.l("logId", -1)) : newEntry(st, c.user, cat);
            e.time = time(c.s("measurementTimeStamp"));
            JsonArray types = new JsonArray(), sets = new JsonArray();
            for (JsonElement x : arrOf(c.body, "exerciseDetails")) {
                JsonObject ex = x.getAsJsonObject();
                if (objOf(d.masters, "exerciseTypeMap").entrySet().stream().noneMatch(t -> t.getValue().getAsString().equals(str(ex, "exerciseType")))) throw bad("Unknown exerciseType " + str(ex, "exerciseType"));
                sets.add(o("exerciseType", str(ex, "exerciseType"), "repetitions", arrOf(ex, "repetitions"), "id", st.id()));
                types.add(o("readingType", str(ex, "exerciseType"), "readingRecordId", num(sets.get(sets.size() - 1).getAsJsonObject(), "id", 0)));
            }
            e.details = o("logId", e.id, "measurementTimeStamp", fmt(e.time), "timezone", tz(c.s("timezone")), "exerciseDetails", sets,
                    "metaInfo", objOf(c.body, "metaInfo"));
            return withMessage(st, c, e, o("exerciseLogId", e.id, "readingTypes", types));
        });

        // ---------------------------------------------------------- medication
        s.secured("medication/getMedicationInfoForUser", c -> o("MedInfoList", arr(c.user.meds)));

        s.secured("medication/addMedication", c -> {
            if (c.s("medName").isEmpty()) throw bad("medName is required");
            JsonObject m = o("medInfoId", st.id(), "medName", c.s("medName"), "medTypeId", c.l("medTypeId", 1), "strength", c.s("strength"),
                    "strengthUnitName", c.s("strengthUnit"), "reason", c.s("reason"), "instructions", c.s("instruction"), "prescribedBy", c.s("prescribedBy"));
            c.user.meds.add(m);
            return o("medInfoId", num(m, "medInfoId", 0));
        });

        s.secured("medication/addMedicationLog", c -> {
            JsonObject med = null;
            for (JsonObject m : c.user.meds) if (num(m, "medInfoId", -1) == c.l("medInfoId", -2)) med = m;
            if (med == null) throw bad("Unknown medInfoId " + c.s("medInfoId"));
            Store.Entry e = c.l("medLogId", -1) > 0 ? need(st, c.user, c.l("medLogId", -1)) : newEntry(st, c.user, 21);
            e.time = time(c.s("measurementTimestamp"));
            int rid = st.id();
            e.details = o("medLogId", e.id, "measurementTime", fmt(e.time), "timezone", tz(c.s("timezone")), "isConsumed", c.l("isConsumed", 1),
                    "dosage", c.s("dosage"), "doseUnit", c.s("doseUnit"), "medInfoId", num(med, "medInfoId", 0),
                    "medInfoDTO", o("medName", str(med, "medName"), "strenght", str(med, "strength").isEmpty() ? "0" : str(med, "strength"),
                            "strengthUnitName", str(med, "strengthUnitName"), "medTypeId", num(med, "medTypeId", 1)),
                    "metaInfo", objOf(c.body, "readingMetaList"));
            dropMedia(st, e, c.body, "deletedImages", "deletedAudios");
            return withMessage(st, c, e, o("medLogId", e.id, "readingTypes", a(o("readingType", "MEDICATION", "readingRecordId", rid))));
        });

        // ---------------------------------------------------------- custom forms
        Api custom = c -> {
            JsonObject form = d.forms.get(c.l("formId", -1));
            if (form == null) throw bad("Unknown formId " + c.s("formId"));
            boolean update = c.api.endsWith("updateCustomFormLogs");
            Store.Entry e = update ? need(st, c.user, c.l("customFormLogId", -1)) : newEntry(st, c.user, d.categoryIds.getOrDefault("CUSTOM_FORM", 12));
            e.time = time(c.s("measurementTimestamp"));
            JsonArray out = new JsonArray(), types = new JsonArray();
            for (JsonElement x : arrOf(c.body, "fieldLogList")) {
                JsonObject fl = x.getAsJsonObject();
                JsonObject def = d.fields.get(num(fl, "fieldId", -1));
                if (def == null) throw bad("Unknown fieldId " + str(fl, "fieldId"));
                int rid = st.id();
                out.add(o("id", rid, "fieldId", num(fl, "fieldId", 0), "fieldName", str(def, "fieldName"), "fieldTitle", str(def, "fieldTitle"),
                        "hint", str(def, "hintText"), "fieldType", num(def, "fieldTypeId", num(fl, "fieldTypeId", 11)), "fieldValue", arrOf(fl, "fieldValueList")));
                types.add(o("readingType", str(def, "fieldName"), "readingRecordId", rid));
            }
            e.details = o("formId", num(form, "formId", 0), "formName", str(form, "formName"), "fieldLogId", e.id,
                    "measurementTimestamp", fmt(e.time), "timezone", tz(c.s("timezone")), "fieldLogOutDTO", out, "metaInfo", objOf(c.body, "metaInfo"));
            dropMedia(st, e, c.body, "deletedImageIds", "deletedAudioIds");
            return withMessage(st, c, e, o("customFormLogId", e.id, "readingTypes", types));
        };
        s.secured("form/insertCustomFormLogs", custom);
        s.secured("form/updateCustomFormLogs", custom);

        Meals.register(s);
    }

    // ---------------------------------------------------------------- shared helpers

    static Store.Entry newEntry(Store st, Store.User u, long type) {
        Store.Entry e = new Store.Entry();
        e.id = st.id();
        e.type = type;
        e.time = System.currentTimeMillis();
        u.logs.add(e);
        return e;
    }

    /** A journal entry the server writes itself (care plan summaries, synced device data). */
    static Store.Entry systemEntry(Store st, Store.User u, long type, JsonObject details) {
        Store.Entry e = newEntry(st, u, type);
        details.addProperty("fieldLogId", e.id);
        details.addProperty("readingId", e.id);
        details.addProperty("recordedTimestamp", fmt(e.time));
        if (!details.has("mode")) details.addProperty("mode", 3);
        e.details = details;
        return e;
    }

    static Store.Entry need(Store st, Store.User u, long id) {
        Store.Entry e = st.entry(u, id);
        if (e == null) throw notFound("No log entry " + id);
        return e;
    }

    static String tz(String s) { return s == null || s.isEmpty() ? TimeZone.getDefault().getID() : s; }

    /** Converts the request readings to stored readings (imperial and metric values, ids). */
    static JsonArray readings(Store st, Data d, Store.Entry e, JsonArray req, int dataSource, JsonArray types) {
        Map<String, Long> old = new HashMap<>();
        for (JsonElement r : arrOf(e.details, "readings")) old.put(str(r.getAsJsonObject(), "readingType"), num(r.getAsJsonObject(), "id", 0));
        JsonArray out = new JsonArray();
        for (JsonElement x : req) {
            JsonObject r = x.getAsJsonObject();
            String name = str(r, "readingType"), unit = str(r, "unit");
            Integer typeId = d.readingIds.get(name);
            if (typeId == null) throw bad("Unknown readingType " + name);
            long id = num(r, "recordId", old.getOrDefault(name, -1L));
            if (id <= 0) id = st.id();
            double[] v = d.both(unit, dbl(r, "readingValue", 0));
            out.add(o("id", id, "readingTypeId", typeId, "readingType", name, "readingImperial", v[0], "readingMetric", v[1], "unit", unit,
                    "dataSourceId", dataSource, "subCategoryId", num(r, "subCategoryId", 0)));
            types.add(o("readingType", name, "readingRecordId", id));
        }
        return out;
    }

    /** Creates the message thread of a log entry from its messageInfo, adding messageDetails to the reply. */
    static JsonObject withMessage(Store st, Call c, Store.Entry e, JsonObject reply) {
        for (JsonElement x : arrOf(c.body, "messageInfo")) {
            JsonObject mi = x.getAsJsonObject();
            if (str(mi, "content").trim().isEmpty()) continue;
            JsonObject m = st.message(c.user, e.threadId == null ? 0 : e.threadId, e.id, e.type, str(mi, "content"), str(mi, "timezone"),
                    str(mi, "recordedTimestamp"), arrOf(mi, "receiverIdList"));
            e.threadId = (int) num(m, "messageThreadId", 0);
        }
        if (e.threadId != null) reply.add("messageDetails", o("messageThreadId", e.threadId));
        return reply;
    }

    static void dropMedia(Store st, Store.Entry e, JsonObject body, String... keys) {
        for (String k : keys) for (long id : ids(arrOf(body, k))) { e.media.remove(Integer.valueOf((int) id)); st.media.remove((int) id); }
    }

    static Store.Media storeMedia(Store st, Store.User u, BackendServer.Part p, int logId, int seq, int fileType) {
        Store.Media m = new Store.Media();
        m.id = st.id();
        m.ownerId = u.id;
        m.logId = logId;
        m.seq = seq;
        m.fileType = fileType;
        m.bytes = p.data;
        String fn = p.filename == null ? "" : p.filename.toLowerCase();
        m.ext = fileType == 2 || fn.endsWith(".mp4") || fn.endsWith(".3gp") ? "mp4" : fn.endsWith(".png") ? "png" : "jpg";
        m.contentType = m.ext.equals("mp4") ? "audio/mp4" : "image/" + (m.ext.equals("png") ? "png" : "jpeg");
        st.media.put(m.id, m);
        return m;
    }

    static String mediaUrl(Call c, Store.Media m) {
        return m == null ? "" : c.base + "/webservices/files/media/" + m.id + "-" + m.seq + "." + m.ext;
    }

    /** One element of the getLogs answer. */
    static JsonObject logJson(BackendServer s, Call c, Store.User u, Store.Entry e) {
        JsonObject det = e.details.deepCopy();
        det.addProperty("userId", u.id);
        if (!det.has("mode")) det.addProperty("mode", 2);
        JsonArray media = new JsonArray();
        for (int id : e.media) {
            Store.Media m = s.store.media.get(id);
            if (m != null) media.add(o("id", m.id, "path", mediaUrl(c, m), "sequenceNo", m.seq, "fileType", m.fileType));
        }
        det.add("mediaFiles", media);
        Store.MsgThread t = e.threadId == null ? null : s.store.threads.get(e.threadId);
        JsonObject eq = objOf(det, "equipmentDetails");
        return o("categoryType", e.type, "readingId", e.id, "name", s.data.categoryName(e.type), "formId", num(det, "formId", e.type), "formName", str(det, "formName"),
                "mode", num(det, "mode", 2), "userId", u.id, "messageThreadId", t == null ? 0 : t.id, "messageCount", t == null ? 0 : t.messages.size(),
                "unreadCount", t == null ? 0 : Store.unread(t, u.id), "likedUserIds", arr(e.likes), "manufacturer", str(eq, "manufacturer"),
                "model", str(eq, "model"), "mealId", num(det, "mealId", 0), "mediaFiles", media, "details", det);
    }
}
