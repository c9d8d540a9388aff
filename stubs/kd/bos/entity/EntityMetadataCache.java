/*
 * Stand-in for the platform's metadata service. Each entity is read once from
 * src/main/resources/metadata/<key>.json:
 *   {"fields": {"number": "text", "country": "ref:bd_country", "currency": "mulref:bd_currency",
 *               "enable": {"type": "combo", "default": "10", "items": {"1": "可用"}},
 *               "entryentity": {"type": "entry", "fields": {...}}},
 *    "operations": {"save": {"plugins": ["..SaveOp"], "validators": ["..Validator"]},
 *                   "delete": {"type": "donothing", "plugins": [..]}}}   (type: whose effect the key has)
 * Kinds: text, combo, boolean, integer, long, decimal, date, ref:<entity>, mulref:<entity>, entry.
 * Every record has a long id; entry rows also have an integer seq.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityKey) {
        MainEntityType type = TYPES.get(entityKey);
        if (type == null) {
            type = read(entityKey);
            TYPES.put(entityKey, type);
        }
        return type;
    }

    /** Makes an entity built at run time known, as generated metadata is. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    private static MainEntityType read(String entityKey) {
        // Entity metadata is read here from a JSON file on the class path, whereas the platform
        // loads it from its own metadata service; a key with no such file throws KDBizException.
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entityKey + ".json");
        if (in == null) {
            throw new KDBizException("No metadata for entity " + entityKey);
        }
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        MainEntityType type = new MainEntityType(entityKey);
        addFields(type, json.getAsJsonObject("fields"));
        JsonObject operations = json.getAsJsonObject("operations");
        if (operations != null) {
            for (Map.Entry<String, JsonElement> op : operations.entrySet()) {
                JsonObject spec = op.getValue().getAsJsonObject();
                type.addOperation(op.getKey(), names(spec.getAsJsonArray("plugins")), names(spec.getAsJsonArray("validators")));
                if (spec.has("type")) {
                    type.setOperationType(op.getKey(), spec.get("type").getAsString());
                }
            }
        }
        return type;
    }

    private static List<String> names(JsonArray array) {
        List<String> names = new ArrayList<>();
        if (array != null) {
            array.forEach(e -> names.add(e.getAsString()));
        }
        return names;
    }

    private static void addFields(DynamicObjectType type, JsonObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, null, null));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            type.addProperty(property(type.getName(), field.getKey(), field.getValue()));
        }
    }

    private static DynamicProperty property(String owner, String name, JsonElement spec) {
        JsonObject object = spec.isJsonObject() ? spec.getAsJsonObject() : null;
        String kind = object == null ? spec.getAsString() : object.get("type").getAsString();
        Object defaultValue = object != null && object.has("default") ? object.get("default").getAsString() : null;
        String[] parts = kind.split(":", 2);
        switch (parts[0]) {
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                if (object != null && object.has("items")) {
                    object.getAsJsonObject("items").entrySet().forEach(i -> items.add(new ValueMapItem(i.getKey(), i.getValue().getAsString())));
                }
                return new ComboProp(name, defaultValue, items);
            case "entry":
                DynamicObjectType rowType = new DynamicObjectType(owner + "." + name);
                addFields(rowType, object.getAsJsonObject("fields"));
                rowType.addProperty(new DynamicProperty("seq", "integer", null, null, null));
                return new DynamicProperty(name, "entry", null, rowType, null);
            case "mulref":
                DynamicObjectType mulType = new DynamicObjectType(owner + "." + name);
                mulType.addProperty(new DynamicProperty("id", "long", null, null, null));
                mulType.addProperty(new DynamicProperty("fbasedataid", "ref", parts[1], null, null));
                return new DynamicProperty(name, "mulref", parts[1], mulType, null);
            case "ref":
                return new DynamicProperty(name, "ref", parts[1], null, null);
            case "text":
            case "boolean":
            case "integer":
            case "long":
            case "decimal":
            case "date":
                return new DynamicProperty(name, parts[0], null, null, defaultValue);
            default:
                throw new KDBizException("Unknown field kind " + kind + " of " + owner + "." + name);
        }
    }
}
