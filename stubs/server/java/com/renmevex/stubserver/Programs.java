// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// Master data, log types, icons, forms, programs/*, payment, notifications and the decision engine.
package com.renmevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import static com.renmevex.stubserver.BackendServer.*;

final class Programs {
    private Programs() { }

    static final String[] DATA_SOURCES = {"", "FOOD", "MEASUREMENTS", "CUSTOM", "EXERCISE", "MEDICATION", "MESSAGES", "SURVEY"};

    static void register(BackendServer s) {
        Store st = s.store;
        Data d = s.data;

        s.open("getAllMasters", c -> d.masters.deepCopy());

        s.secured("logs/getLogType", c -> {
            JsonObject r = new JsonObject();
            List<String> names = new ArrayList<>(c.query.getOrDefault("logTypes", List.of()));
            for (JsonElement e : arrOf(c.body, "logTypes")) names.add(e.getAsString());
            for (String n : names) {
                if (d.logTypes.has(n)) r.add(n, d.logTypes.get(n).deepCopy());
                else if (d.categoryIds.containsKey(n)) {
                    int id = d.categoryIds.get(n);
                    r.add(n, o("logId", id, "dataSource", DATA_SOURCES[d.dataSource(id)],
                            "categoryDisplayName", str(objOf(d.masters, "categoryTypeIdDisplayNameMap"), String.valueOf(id))));
                }
            }
            if (r.size() == 0) throw notFound("Unknown log types " + names);
            return r;
        });

        s.secured("getIconDetails", c -> {
            Set<String> codes = new LinkedHashSet<>();
            c.body.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive() && d.programs.containsKey(e.getValue().getAsString().toUpperCase())) codes.add(e.getValue().getAsString().toUpperCase()); });
            if (codes.isEmpty()) codes.addAll(c.user.programs.keySet());
            JsonArray icons = new JsonArray();
            Set<String> seen = new HashSet<>();
            for (String code : codes) {
                for (String lt : d.logTypesOf(code))
                    if (d.categoryIds.containsKey(lt) && seen.add(lt))
                        icons.add(o("url", c.base + "/webservices/files/icons/" + lt.toLowerCase() + ".png", "clientType", "ANDROID",
                                "iconDataSource", "LOG_TYPE", "dataSourceId", d.categoryIds.get(lt)));
                for (JsonObject f : d.formsOf(code))
                    if ("LOG_ENTRY_FORM".equals(str(f, "categoryName")) && seen.add(str(f, "formName")))
                        icons.add(o("url", c.base + "/webservices/files/icons/" + str(f, "formName").toLowerCase() + ".png", "clientType", "ANDROID",
                                "iconDataSource", "CUSTOM_FORM", "dataSourceId", num(f, "formId", 0)));
            }
            return o("iconDetails", icons);
        });

        s.secured("form/getFormDetails", c -> {
            JsonObject f = d.forms.get(c.l("formId", -1));
            if (f == null) throw notFound("No form " + c.s("formId"));
            return o("formDetails", f.deepCopy());
        });

        s.open("programs/getProgramIntro", c -> {
            JsonObject p = program(d, c.s("programCode"));
            return Raw.html(Pages.page(str(p, "programName"), "<p>" + esc(str(p, "intro")) + "</p><p>Length: " + esc(str(p, "durationDays"))
                    + " days</p><p><a class='btn' href='" + c.base + "/webservices/programs/success?programCode=" + str(p, "programCode") + "'>Continue</a></p>"));
        });
        s.open("programs/success", c -> Raw.html(Pages.page("Thank you", "<p>You can continue in the app.</p>")));

        s.secured("programs/sendEvent", c -> {
            Store.Sub sub = c.user.programs.get(c.s("programCode").toUpperCase());
            if (sub == null) throw notFound("Not subscribed to " + c.s("programCode"));
            sub.eventSent = true;
            return o("status", "SUCCESS", "eventType", c.s("eventType"));
        });

        s.secured("programs/getAllProgramForm", c -> {
            JsonObject r = new JsonObject();
            for (JsonElement e : arrOf(c.body, "programCodeList")) {
                String code = e.getAsString().toUpperCase();
                JsonArray list = new JsonArray();
                for (JsonObject f : d.formsOf(code)) if ("LOG_ENTRY_FORM".equals(str(f, "categoryName"))) list.add(f.deepCopy());
                r.add(code, list);
            }
            return r;
        });

        s.secured("programs/getProgramForm", c -> {
            for (JsonObject f : d.formsOf(program(d, c.s("programCode")).get("programCode").getAsString()))
                if (str(f, "formName").equalsIgnoreCase(c.s("formName"))) return o("Form", f.deepCopy());
            throw notFound("No form " + c.s("formName") + " in " + c.s("programCode"));
        });

        s.secured("programs/getFormsForProgram", c -> {
            Set<String> cats = new HashSet<>();
            arrOf(c.body, "programFormCategoryList").forEach(e -> cats.add(e.getAsString()));
            JsonArray r = new JsonArray();
            for (JsonElement e : arrOf(c.body, "programCodeList")) {
                String code = e.getAsString().toUpperCase();
                JsonArray list = new JsonArray();
                for (JsonObject f : d.formsOf(code))
                    if (cats.isEmpty() || cats.contains(str(f, "categoryName")))
                        list.add(o("formCategory", str(f, "categoryName"), "formId", num(f, "formId", 0), "formTitle", str(f, "formTitle"), "formName", str(f, "formName")));
                r.add(o("programCode", code, "forms", list));
            }
            return o("programForms", r);
        });

        s.secured("programs/getProgramTrackers", c -> {
            List<String> codes = c.s("programCode").isEmpty() ? new ArrayList<>(c.user.programs.keySet()) : List.of(program(d, c.s("programCode")).get("programCode").getAsString());
            JsonArray r = new JsonArray();
            for (String code : codes)
                for (JsonElement t : arrOf(d.programs.get(code), "trackers"))
                    r.add(Misc.fromTemplate(d, 0, "PROGRAM_CREATED", t.getAsJsonObject(), System.currentTimeMillis()));
            return o("Trackers", r);
        });

        s.secured("programs/getProviderListForProgram", c -> {
            List<String> codes = c.s("programCode").isEmpty() ? new ArrayList<>(c.user.programs.keySet()) : List.of(program(d, c.s("programCode")).get("programCode").getAsString());
            JsonArray r = new JsonArray();
            for (String code : codes) {
                Store.Sub sub = c.user.programs.get(code);
                Set<Long> sel = sub != null ? sub.providers : c.user.pendingProviders.getOrDefault(code, Set.of());
                Accounts.providers(c, d, code, sel).forEach(r::add);
            }
            return r.size() == 0 ? new Raw(204, "application/json", new byte[0]) : o("providerList", r);
        });

        s.secured("programs/getProgramDetails", c -> {
            JsonObject p = program(d, c.s("programCode"));
            return o("programDetails", o("programCode", str(p, "programCode"), "programId", num(p, "programId", 0), "name", str(p, "programName"),
                    "description", str(p, "intro"), "endDate", str(p, "endDate"),
                    "programOrgMappingDTOSet", a(o("orgId", num(p, "orgId", 0), "programSubscrDetailsDTO", o("isPaid", bool(p, "isPaid", false),
                            "price", num(p, "price", 0), "currencyName", str(p, "currencyName"), "durationDays", str(p, "durationDays"))))));
        });

        s.secured("payment/getPaymentGatewayDetails", c -> {
            JsonObject p = program(d, c.s("programCode"));
            if (!"clientSecret".equals(c.s("secretKey"))) throw new ApiError(403, 403, "Unknown client");
            long gw = c.l("paymentGatewayId", 1);
            return o("paymentGatewayId", gw, "gatewayName", gw == 2 ? "Card gateway B" : "Card gateway A", "publishableKey", "pk_local_" + gw,
                    "programCode", str(p, "programCode"), "price", num(p, "price", 0), "currencyName", str(p, "currencyName"));
        });

        s.secured("programs/subscribeToMultiplePrograms", c -> {
            JsonObject p = program(d, c.s("programCode"));
            String code = str(p, "programCode");
            Store.Sub old = c.user.programs.get(code);
            if (old != null && old.status == 1) throw new ApiError(409, 301, "You are already subscribed to " + str(p, "programName"));
            JsonObject pay = objOf(c.body, "paymentDetails");
            if (bool(p, "isPaid", false)) {
                String promo = str(pay, "promotionCode");
                boolean promoOk = false;
                for (JsonElement e : arrOf(p, "promoCodes")) promoOk |= e.getAsString().equalsIgnoreCase(promo);
                if (!promo.isEmpty() && !promoOk) throw new ApiError(400, 302, "The promotion code is not valid");
                if (!promoOk) throw new ApiError(402, 300, "Card payment failed"); // no payment gateway here: a card is never charged
            }
            Store.Sub sub = new Store.Sub();
            sub.code = code;
            Set<Long> allowed = new HashSet<>(ids(arrOf(p, "providers")));
            List<Long> chosen = ids(arrOf(pay, "providerIds"));
            if (chosen.isEmpty()) chosen = new ArrayList<>(c.user.pendingProviders.getOrDefault(code, Set.of()));
            for (long id : chosen) if (allowed.contains(id)) sub.providers.add(id);
            c.user.programs.put(code, sub);
            c.user.status = 1;
            Accounts.saveHealthProfile(c.user, objOf(c.body, "profileDetails"), code);
            for (JsonElement t : arrOf(p, "trackers")) {
                JsonObject tr = Misc.fromTemplate(d, st.id(), "PROGRAM_CREATED", t.getAsJsonObject(), System.currentTimeMillis());
                Misc.giveIds(st, tr);
                c.user.trackers.add(tr);
                st.notify(c.user, 1, num(tr, "trackerId", 0), str(objOf(tr, "trackerDetails"), "trackerName"),
                        "Your care team set up the tracker " + str(objOf(tr, "trackerDetails"), "trackerName"), str(p, "programName"));
            }
            st.notify(c.user, 4, 0, str(p, "programName"), "You joined " + str(p, "programName") + ".", str(p, "programName"));
            JsonObject proto = d.protocols.get(num(p, "protocolId", -1));
            if (proto != null) st.notify(c.user, 3, num(proto, "protocolId", 0), str(proto, "name"), "A new check-in is ready: " + str(proto, "name"), str(p, "programName"));
            return o("status", "Success", "programCode", code);
        });

        s.secured("programs/getNotifications", c -> {
            long from = c.s("startDate").isEmpty() ? 0 : time(c.s("startDate")), to = c.s("endDate").isEmpty() ? Long.MAX_VALUE : time(c.s("endDate"));
            boolean unreadOnly = "UNREAD".equalsIgnoreCase(c.s("readStatus"));
            List<JsonObject> list = new ArrayList<>();
            for (int i = c.user.notifications.size() - 1; i >= 0; i--) {
                JsonObject n = c.user.notifications.get(i);
                long t = time(str(n, "timeStamp"));
                if (t >= from && t <= to && !(unreadOnly && bool(n, "readStatus", false))) list.add(n);
            }
            return page(list, c.l("pageNumber", 1), c.l("pageSize", 20));
        });

        s.secured("programs/markSystemNotification", c -> {
            Set<Long> wanted = new HashSet<>(ids(arrOf(c.body, "notificationIds")));
            int n = 0;
            for (JsonObject no : c.user.notifications) if (wanted.contains(num(no, "notificationId", -1))) { no.addProperty("readStatus", true); n++; }
            if (n == 0) throw notFound("No such notification");
            return o("status", "SUCCESS", "updated", n);
        });

        // ---------------------------------------------------------- decision engine
        s.secured("decisionEngine/triggerProtocol", c -> {
            JsonObject proto = d.protocols.get(c.l("protocolId", -1));
            if (proto == null) throw notFound("No protocol " + c.s("protocolId"));
            JsonObject run = newRun(st, c.user, proto);
            return o("status", "SUCCESS", "protocolId", num(proto, "protocolId", 0), "userProtocolStatusId", num(run, "id", 0),
                    "targetURL", elementUrl(c, run, arrOf(proto, "elements").get(0).getAsJsonObject(), "SHOW_ELEMENT"));
        });

        Api next = c -> {
            boolean cancel = c.api.endsWith("cancelProtocol");
            JsonObject run = c.user.protocolRuns.get(c.l("userProtocolStatusId", -1));
            JsonObject proto = d.protocols.get(run != null ? num(run, "protocolId", -1) : c.l("protocolId", -1));
            if (proto == null) throw notFound("No protocol " + c.s("protocolId"));
            if (run == null) run = newRun(st, c.user, proto);
            JsonArray els = arrOf(proto, "elements");
            int idx = -1;
            for (int i = 0; i < els.size(); i++) if (num(els.get(i).getAsJsonObject(), "elementId", 0) == c.l("currentElementId", -1)) idx = i;
            JsonObject el = null;
            if (cancel) run.addProperty("status", "CANCELLED");
            else if (idx + 1 < els.size()) { el = els.get(idx + 1).getAsJsonObject(); run.add("currentElementId", el.get("elementId")); }
            else if (!"COMPLETED".equals(str(run, "status"))) {
                run.addProperty("status", "COMPLETED");
                Logs.systemEntry(st, c.user, 20, o("metaInfo", o("CDSS_TITLE", str(proto, "name"), "CDSS_SUB_TITLE", "Completed on " + fmtDate(System.currentTimeMillis()))));
            }
            return o("targetURL", elementUrl(c, run, el, el == null ? "NONE" : "SHOW_ELEMENT"), "programId", num(proto, "programId", 0),
                    "nextElementId", el == null ? -1 : num(el, "elementId", 0), "protocolId", num(proto, "protocolId", 0), "userProtocolStatusId", num(run, "id", 0));
        };
        s.secured("decisionEngine/nextElement", next);
        s.secured("decisionEngine/cancelProtocol", next);
    }

    static JsonObject program(Data d, String code) {
        JsonObject p = d.programs.get(code == null ? "" : code.trim().toUpperCase());
        if (p == null) throw notFound("No program " + code);
        return p;
    }

    static JsonArray page(List<JsonObject> all, long pageNumber, long pageSize) {
        JsonArray r = new JsonArray();
        long size = pageSize <= 0 ? 20 : pageSize, from = Math.max(0, pageNumber - 1) * size;
        for (long i = from; i < all.size() && i < from + size; i++) r.add(all.get((int) i));
        return r;
    }

    static JsonObject newRun(Store st, Store.User u, JsonObject proto) {
        JsonObject run = o("id", st.id(), "protocolId", num(proto, "protocolId", 0), "programId", num(proto, "programId", 0),
                "currentElementId", num(arrOf(proto, "elements").get(0).getAsJsonObject(), "elementId", 0), "status", "STARTED");
        u.protocolRuns.put(num(run, "id", 0), run);
        return run;
    }

    static String elementUrl(Call c, JsonObject run, JsonObject el, String action) {
        // the app's protocol screen takes Next or Done and Cancel from contentId and hasMoreSteps
        JsonArray els = arrOf(c.srv.data.protocols.get(num(run, "protocolId", 0)), "elements");
        String steps = el == null ? "" : "&contentId=" + num(el, "elementId", 0) + "&hasMoreSteps=" + !el.equals(els.get(els.size() - 1));
        return c.base + "/webservices/cms/cmsDisplayElement?protocolId=" + num(run, "protocolId", 0) + "&userProtocolStatusId=" + num(run, "id", 0)
                + "&programId=" + num(run, "programId", 0) + "&elementId=" + (el == null ? -1 : num(el, "elementId", 0)) + steps + "&action=" + action;
    }
}
