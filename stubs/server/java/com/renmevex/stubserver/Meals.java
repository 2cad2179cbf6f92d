// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// Meals (food/createWholeMeal, updateWholeMeal) and the food, nutrient and restaurant look-ups.
package com.renmevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import static com.renmevex.stubserver.BackendServer.*;

final class Meals {
    private Meals() { }

    static void register(BackendServer s) {
        Store st = s.store;
        Data d = s.data;

        Api meal = c -> {
            JsonObject mi = objOf(c.body, "mealInfo");
            long type = num(mi, "mealTypeId", -1);
            if (type < 1 || type > 4) throw bad("mealTypeId must be 1 to 4");
            boolean update = c.api.endsWith("updateWholeMeal");
            Store.Entry e = update ? Logs.need(st, c.user, num(mi, "mealId", -1)) : Logs.newEntry(st, c.user, 9);
            e.time = time(str(mi, "actualMealTime"));
            JsonArray items = update ? arrOf(e.details, "foodItems") : new JsonArray();
            JsonArray added = new JsonArray(), custom = new JsonArray(), updated = new JsonArray(), deleted = new JsonArray();
            boolean partial = false;
            for (JsonElement x : arrOf(c.body, "addedFoodItems")) {
                JsonObject r = x.getAsJsonObject();
                JsonObject food = food(c, d, str(r, "vignetFoodCode"));
                if (food == null) { partial = true; added.add(o("successInfo", o("httpStatusCode", "404", "vignetFoodCode", str(r, "vignetFoodCode")))); continue; }
                JsonObject item = item(c, st, food, num(r, "portionCode", Data.portionCode(food, 0)), dbl(r, "noOfServings", 1), num(r, "inputTypeId", 2), num(r, "dataSourceId", 1));
                items.add(item);
                added.add(o("successInfo", o("httpStatusCode", "200", "vignetFoodCode", str(food, "code"), "foodItemId", num(item, "foodItemId", 0))));
            }
            for (JsonElement x : arrOf(c.body, "addedCustomFoodItems")) {
                JsonObject r = x.getAsJsonObject();
                int id = st.id();
                double n = dbl(r, "noOfServings", 1);
                JsonObject nut = new JsonObject();
                for (String k : new String[]{"carbohydrate", "protein", "sodium", "totalFat"}) nut.addProperty(k, Data.round(dbl(r, k, 0) * n));
                nut.addProperty("suarsTotal", Data.round(dbl(r, "sugarsTotal", 0) * n));
                items.add(o("foodItemId", id, "foodName", str(r, "foodName"), "vignetFoodCode", "C" + id, "inputTypeId", num(r, "inputTypeId", 2),
                        "dataSourceId", num(r, "dataSourceId", 4), "numOfPortion", n, "portionCode", 0, "portionDesc", str(r, "portionDesc"),
                        "calories", Data.round(dbl(r, "energy", 0) * n), "nutrients", nut));
                custom.add(o("successInfo", o("httpStatusCode", "200", "vignetFoodCode", "C" + id, "foodItemId", id)));
                // kept as a food of the user's (one serving = 100 g), so its code can be added again
                c.user.customFoods.add(o("code", "C" + id, "name", str(r, "foodName"), "category", "Custom food", "portions", a(a(str(r, "portionDesc"), 100)),
                        "n", a(dbl(r, "energy", 0), dbl(r, "totalFat", 0), 0, 0, 0, 0, dbl(r, "sodium", 0), 0, dbl(r, "carbohydrate", 0), 0,
                                dbl(r, "sugarsTotal", 0), dbl(r, "protein", 0), 0, 0, 0, 0)));
            }
            for (JsonElement x : arrOf(c.body, "updatedFoodItems")) {
                JsonObject r = x.getAsJsonObject();
                JsonObject old = find(items, num(r, "foodItemId", -1));
                if (old == null) { partial = true; updated.add(o("successInfo", o("httpStatusCode", "404", "foodItemId", num(r, "foodItemId", 0)))); continue; }
                JsonObject food = d.food(str(old, "vignetFoodCode"));
                double n = dbl(r, "noOfServings", dbl(old, "numOfPortion", 1));
                if (food != null) {
                    JsonObject fresh = item(c, st, food, num(r, "portionCode", num(old, "portionCode", 0)), n, num(old, "inputTypeId", 2), num(old, "dataSourceId", 1));
                    fresh.add("foodItemId", old.get("foodItemId"));
                    items.set(index(items, old), fresh);
                } else {
                    double f = n / Math.max(0.0001, dbl(old, "numOfPortion", 1));
                    old.addProperty("calories", Data.round(dbl(old, "calories", 0) * f));
                    old.addProperty("numOfPortion", n);
                }
                updated.add(o("successInfo", o("httpStatusCode", "200", "foodItemId", num(r, "foodItemId", 0))));
            }
            for (JsonElement x : arrOf(c.body, "deletedFoodItems"))
                for (long id : ids(arrOf(x.getAsJsonObject(), "foodItemIdList"))) {
                    JsonObject old = find(items, id);
                    if (old != null) items.remove(old);
                    deleted.add(o("successInfo", o("httpStatusCode", old == null ? "404" : "200", "foodItemId", id)));
                }
            JsonObject meta = new JsonObject();
            Accounts.copy(mi, meta, "withWhom", "location", "reason", "activity", "mealDesc");
            double total = 0;
            for (JsonElement x : items) total += dbl(x.getAsJsonObject(), "calories", 0);
            JsonObject det = o("mealId", e.id, "mealTypeId", type, "actualMealTime", fmt(e.time), "recordedMealTime", str(mi, "recordedMealTime"),
                    "timeZoneString", Logs.tz(str(mi, "timeZone")), "mealMetaInfo", meta.toString(), "foodItems", items, "totalCalories", Data.round(total));
            if (!str(mi, "manualCalories").isEmpty()) det.add("manualCalories", mi.get("manualCalories"));
            e.details = det;
            Logs.dropMedia(st, e, mi, "deletedImageIds", "deletedAudioIds");
            JsonObject reply = o("mealInfo", o("successInfo", o("mealId", e.id, "httpStatusCode", "200")), "addedFoodItems", added,
                    "updatedFoodItems", updated, "deletedFoodItems", deleted);
            if (custom.size() > 0) reply.add("addedCustomFoodItems", custom); // listed only when the request added custom foods
            return partial ? Raw.json(207, reply) : reply;
        };
        s.secured("food/createWholeMeal", meal);
        s.secured("food/updateWholeMeal", meal);

        s.secured("food/searchFoodItem", c -> {
            String q = c.s("searchString").trim().toLowerCase();
            long rest = c.l("restaurantId", -1);
            Set<String> cats = new HashSet<>();
            arrOf(c.body, "category").forEach(e -> cats.add(e.getAsString().toLowerCase()));
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject f : d.foods) {
                boolean inRest = f.has("restaurantId");
                boolean ok = rest > 0 ? num(f, "restaurantId", -1) == rest && (cats.isEmpty() || cats.contains(str(f, "categoryId")) || cats.contains(str(f, "category").toLowerCase()))
                        : !inRest && (str(f, "name").toLowerCase().contains(q) || str(f, "category").toLowerCase().contains(q) || str(f, "upc").equals(q));
                if (ok) hits.add(o("foodItemName", str(f, "name"), "foodItemCode", str(f, "code"), "imagePath", Accounts.imageUrl(c, "food-" + str(f, "code")),
                        "dataSourceId", inRest ? 2 : 1, "groupId", inRest ? 3 : 4));
            }
            // Nothing found is answered without a body; the app then tells "No Data found".
            if (hits.isEmpty()) return new Raw(204, "application/json", new byte[0]);
            return o("searchResult", o("metaData", String.valueOf(hits.size()), "records", Programs.page(hits, c.l("pageNumber", 1), c.l("pageSize", 20))));
        });

        s.secured("food/getFoodItemDetails", c -> {
            JsonObject f = c.s("upc").isEmpty() ? food(c, d, c.s("foodItemCode")) : d.foodByUpc(c.s("upc"));
            // An unknown food or barcode is answered without a body; the app offers a custom food.
            if (f == null) return new Raw(204, "application/json", new byte[0]);
            JsonArray portions = new JsonArray(), ps = arrOf(f, "portions");
            for (int i = 0; i < ps.size(); i++) {
                long code = Data.portionCode(f, i);
                portions.add(o("portionDescription", ps.get(i).getAsJsonArray().get(0).getAsString(), "portionWeight", ps.get(i).getAsJsonArray().get(1).getAsDouble(),
                        "calories", Data.nutrients(f, code, 1)[0], "portioncode", code));
            }
            String img = Accounts.imageUrl(c, "food-" + str(f, "code"));
            return o("foodItemDetails", o("foodName", str(f, "name"), "foodItemCode", str(f, "code"), "dataSourceId", f.has("restaurantId") ? 2 : 1,
                    "factualId", str(f, "code"), "portionDetails", portions,
                    "foodItemAdditionalInfo", o("category", str(f, "category"), "thumbnailImagePath", img, "upc", str(f, "upc"), "foodItemImages", a(img))));
        });

        s.secured("food/getNutrientDetails", c -> {
            JsonObject f = food(c, d, c.s("vignetFoodCode"));
            if (f == null) throw notFound("Food item not found");
            double[] n = Data.nutrients(f, c.l("portionCode", Data.portionCode(f, 0)), dbl(c.body, "noOfServings", 1));
            JsonObject r = new JsonObject();
            for (int i = 0; i < n.length; i++) r.add(Data.NUTRIENTS[i], o("nutrientValue", String.valueOf(n[i]), "nutrientUnit", Data.NUTRIENT_UNITS[i]));
            return o("nutrientDetails", r);
        });

        s.secured("food/getRestaurants", c -> {
            JsonArray r = new JsonArray();
            for (JsonObject x : d.restaurants)
                r.add(o("restaurantId", num(x, "restaurantId", 0), "restaurantName", str(x, "restaurantName"), "restaurantLogoPath", Accounts.imageUrl(c, "restaurant-" + num(x, "restaurantId", 0))));
            return o("restaurantList", r);
        });

        s.secured("food/getRestaurantCategories", c -> {
            for (JsonObject x : d.restaurants) if (num(x, "restaurantId", 0) == c.l("restaurantId", -1)) return o("restaurantCategoryList", arrOf(x, "categories"));
            throw notFound("No restaurant " + c.s("restaurantId"));
        });
    }

    static JsonObject item(Call c, Store st, JsonObject food, long portionCode, double servings, long inputType, long dataSource) {
        double[] n = Data.nutrients(food, portionCode, servings);
        JsonObject nut = new JsonObject();
        for (int i = 1; i < n.length; i++) nut.addProperty(Data.NUTRIENTS[i], n[i]);
        String img = Accounts.imageUrl(c, "food-" + str(food, "code"));
        return o("foodItemId", st.id(), "foodName", str(food, "name"), "vignetFoodCode", str(food, "code"), "inputTypeId", inputType, "dataSourceId", dataSource,
                "numOfPortion", servings, "portionCode", portionCode, "calories", n[0], "nutrients", nut,
                "foodItemAdditionalInfo", o("category", str(food, "category"), "upc", str(food, "upc"), "thumbnailImagePath", img, "foodItemImages", a(img)));
    }

    /** A food of the data, or one of the user's custom foods. */
    static JsonObject food(Call c, Data d, String code) {
        for (JsonObject f : c.user.customFoods) if (str(f, "code").equalsIgnoreCase(code)) return f;
        return d.food(code);
    }

    private static JsonObject find(JsonArray items, long id) {
        for (JsonElement x : items) if (num(x.getAsJsonObject(), "foodItemId", -2) == id) return x.getAsJsonObject();
        return null;
    }

    private static int index(JsonArray items, JsonObject x) {
        for (int i = 0; i < items.size(); i++) if (items.get(i) == x) return i;
        return -1;
    }
}
