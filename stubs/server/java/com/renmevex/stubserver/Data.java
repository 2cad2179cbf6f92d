// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// Loads the plain data files (masters, log types, forms, programs, foods) and answers look-ups.
package com.renmevex.stubserver;

import com.google.gson.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static com.renmevex.stubserver.BackendServer.*;

final class Data {
    final JsonObject masters, logTypes;
    final Map<Long, JsonObject> forms = new LinkedHashMap<>();
    final Map<Long, JsonObject> fields = new HashMap<>();          // fieldId -> field definition
    final Map<String, JsonObject> programs = new LinkedHashMap<>();
    final Map<Long, JsonObject> providers = new LinkedHashMap<>(), protocols = new HashMap<>();
    final List<JsonObject> orgs = new ArrayList<>(), foods = new ArrayList<>(), restaurants = new ArrayList<>();
    final Map<String, Integer> readingIds = new HashMap<>();
    final Map<String, Integer> categoryIds = new HashMap<>();
    final Map<String, Integer> unitIds = new HashMap<>();

    private Data(Path dir) throws IOException {
        masters = read(dir, "masters.json");
        logTypes = read(dir, "logtypes.json");
        for (JsonElement f : arrOf(read(dir, "forms.json"), "forms")) {
            JsonObject form = f.getAsJsonObject();
            forms.put(num(form, "formId", 0), form);
            for (JsonElement s : arrOf(form, "sections"))
                for (JsonElement fl : arrOf(s.getAsJsonObject(), "fields"))
                    fields.put(num(fl.getAsJsonObject(), "fieldId", -1), fl.getAsJsonObject());
        }
        JsonObject p = read(dir, "programs.json");
        for (JsonElement e : arrOf(p, "programs")) programs.put(str(e.getAsJsonObject(), "programCode"), e.getAsJsonObject());
        for (JsonElement e : arrOf(p, "providers")) providers.put(num(e.getAsJsonObject(), "providerId", 0), e.getAsJsonObject());
        for (JsonElement e : arrOf(p, "protocols")) protocols.put(num(e.getAsJsonObject(), "protocolId", 0), e.getAsJsonObject());
        for (JsonElement e : arrOf(p, "orgs")) orgs.add(e.getAsJsonObject());
        JsonObject f = read(dir, "foods.json");
        for (JsonElement e : arrOf(f, "foods")) foods.add(e.getAsJsonObject());
        for (JsonElement e : arrOf(f, "restaurants")) restaurants.add(e.getAsJsonObject());
        objOf(masters, "readingType").entrySet().forEach(e -> readingIds.put(e.getValue().getAsString(), Integer.parseInt(e.getKey())));
        objOf(masters, "categoryTypeMap").entrySet().forEach(e -> categoryIds.put(e.getValue().getAsString(), Integer.parseInt(e.getKey())));
        objOf(masters, "unitMaster").entrySet().forEach(e -> unitIds.put(e.getValue().getAsString().toLowerCase(), Integer.parseInt(e.getKey())));
        // the master form maps are derived from forms.json so the two cannot disagree
        JsonObject type = new JsonObject(), title = new JsonObject(), name = new JsonObject();
        forms.forEach((id, form) -> {
            type.addProperty(id.toString(), "LOG_ENTRY_FORM".equals(str(form, "categoryName")) ? 1 : 5);
            title.addProperty(id.toString(), str(form, "formTitle"));
            name.addProperty(id.toString(), str(form, "formName"));
        });
        masters.remove("_comment");
        logTypes.remove("_comment");
        masters.add("formFormTypeMap", type);
        masters.add("formIdFormTitleMap", title);
        masters.add("formIdFormNameMap", name);
    }

    static Data load(Path dir) throws IOException { return new Data(dir); }

    private static JsonObject read(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    String version() { return str(objOf(masters, "appMasterVersionMap"), "appVersion"); }

    String categoryName(long id) { return str(objOf(masters, "categoryTypeMap"), String.valueOf(id)); }

    int dataSource(long categoryId) { return (int) num(objOf(masters, "categoryIdDataSourceMap"), String.valueOf(categoryId), 2); }

    /** Log type names a program uses. */
    List<String> logTypesOf(String program) {
        List<String> r = new ArrayList<>();
        arrOf(objOf(masters, "programCodeLogTypeMap"), program).forEach(e -> r.add(e.getAsString()));
        return r;
    }

    /** Forms (any category) a program uses. */
    List<JsonObject> formsOf(String program) {
        List<JsonObject> r = new ArrayList<>();
        for (long id : ids(arrOf(objOf(masters, "programCodeFormsIdsMap"), program))) if (forms.containsKey(id)) r.add(forms.get(id));
        JsonObject prog = programs.get(program);
        if (prog != null && forms.containsKey(num(prog, "profileForm", -1)) && !r.contains(forms.get(num(prog, "profileForm", -1))))
            r.add(forms.get(num(prog, "profileForm", -1)));
        return r;
    }

    // ---------------------------------------------------------------- units

    boolean isMetric(String unit) {
        Integer id = unitIds.get(unit.toLowerCase());
        return id == null || num(objOf(masters, "unitUnitSystemMap"), id.toString(), 1) == 1;
    }

    /** Converts a value given in unit to the other unit system (unchanged when there is no formula). */
    double convert(String unit, double v) {
        Integer id = unitIds.get(unit.toLowerCase());
        String f = id == null ? "" : str(objOf(masters, "unitConversionMap"), id.toString());
        return f.isEmpty() ? v : round(eval(f.replace("VALUE", "(" + v + ")")));
    }

    /** {imperial, metric} for a value in the given unit. */
    double[] both(String unit, double v) {
        return isMetric(unit) ? new double[]{convert(unit, v), v} : new double[]{v, convert(unit, v)};
    }

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    /** Evaluates + - * / and parentheses (the conversion formulas of the unit master). */
    static double eval(String s) {
        return new Object() {
            int i;
            double expr() { double v = term(); while (true) { skip(); if (eat('+')) v += term(); else if (eat('-')) v -= term(); else return v; } }
            double term() { double v = factor(); while (true) { skip(); if (eat('*')) v *= factor(); else if (eat('/')) v /= factor(); else return v; } }
            double factor() {
                skip();
                if (eat('-')) return -factor();
                if (eat('(')) { double v = expr(); eat(')'); return v; }
                int st = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == 'E')) i++;
                return Double.parseDouble(s.substring(st, i));
            }
            boolean eat(char ch) { skip(); if (i < s.length() && s.charAt(i) == ch) { i++; return true; } return false; }
            void skip() { while (i < s.length() && s.charAt(i) == ' ') i++; }
        }.expr();
    }

    // ---------------------------------------------------------------- foods

    JsonObject food(String code) {
        for (JsonObject f : foods) if (str(f, "code").equalsIgnoreCase(code)) return f;
        return null;
    }

    JsonObject foodByUpc(String upc) {
        for (JsonObject f : foods) if (!upc.isEmpty() && str(f, "upc").equals(upc)) return f;
        return null;
    }

    static long portionCode(JsonObject food, int index) {
        return Long.parseLong(str(food, "code").replaceAll("\\D", "")) * 10 + index + 1;
    }

    /** Grams for a portion code of the food (100 g when unknown). */
    static double grams(JsonObject food, long portionCode) {
        JsonArray ps = arrOf(food, "portions");
        for (int i = 0; i < ps.size(); i++)
            if (portionCode(food, i) == portionCode) return ps.get(i).getAsJsonArray().get(1).getAsDouble();
        return ps.size() > 0 ? ps.get(0).getAsJsonArray().get(1).getAsDouble() : 100;
    }

    static final String[] NUTRIENTS = {"energy", "totalFat", "fattyAcidsTotalSaturated", "fattyAcidsTotalPolyunsaturated",
            "fattyAcidsTotalMonounsaturated", "cholesterol", "sodium", "potassium", "carbohydrate", "fiberTotalDietary",
            "suarsTotal", "protein", "vitaminARae", "vitaminC", "calcium", "iron"};
    static final String[] NUTRIENT_UNITS = {"kcal", "g", "g", "g", "g", "mg", "mg", "mg", "g", "g", "g", "g", "ug", "mg", "mg", "mg"};

    /** Nutrient amounts for a number of servings of a portion. */
    static double[] nutrients(JsonObject food, long portionCode, double servings) {
        JsonArray n = arrOf(food, "n");
        double f = grams(food, portionCode) * servings / 100.0;
        double[] r = new double[NUTRIENTS.length];
        for (int i = 0; i < r.length && i < n.size(); i++) r[i] = round(n.get(i).getAsDouble() * f);
        return r;
    }

    // ---------------------------------------------------------------- generated pictures

    /** A small solid-colour PNG whose colour is derived from the name (icons, avatars, logos). */
    static byte[] png(String name) {
        int size = 48, rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);
                    for (int x = 0; x < size; x++) {
                        boolean edge = x < 3 || y < 3 || x >= size - 3 || y >= size - 3;
                        int c = edge ? 0xffffff : rgb;
                        z.write(c >> 16); z.write(c >> 8 & 255); z.write(c & 255);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (d.length >>> 24), (byte) (d.length >>> 16), (byte) (d.length >>> 8), (byte) d.length});
        out.write(t);
        out.write(d);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(d);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }
}
