/*
 * The host's part: reads one input file (JSON) and runs operations the way the platform runs them
 * when a user saves, submits, audits, ... records. The file names
 *   "lang": the request language (zh_CN, zh_TW, en_US),
 *   "store": the records already stored, by entity key,
 *   "params": salary parameter nodes, [{"id": 1001, "number": "saitemcurrency", "values": {...}}],
 *   "sql": rows of the SQL tables, by table name,
 *   "locks": records being edited elsewhere, [{"entity": .., "group": .., "id": ..}],
 *   "operations": [{"entity": .., "operation": .., "option": {..}, "records": [..] or "ids": [..]}].
 * A record given with the id of a stored record is that record with the given fields changed.
 * For each operation it prints whether it succeeded, every validation message with its level and
 * the record's number, and the plug-in's message; then the records of every entity the operations
 * touched, the parameter nodes that changed and the rows of the SQL tables named.
 */
package kd.bos.service.operation;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.lang.Lang;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.EntityStore;
import kd.bos.service.HostCalls;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;

public final class OperationRunner {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private OperationRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: OperationRunner <input.json>");
            System.exit(2);
        }
        JsonObject input = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).getAsJsonObject();
        seed(input);
        Map<Long, Map<String, Object>> paramsBefore = SWCSalaryParameterServiceHelper.nodes();
        JsonArray operations = input.has("operations") ? input.getAsJsonArray("operations") : new JsonArray();
        int n = 0;
        for (JsonElement element : operations) {
            JsonObject op = element.getAsJsonObject();
            OperationResult result = run(op);
            int count = op.has("ids") ? op.getAsJsonArray("ids").size() : op.getAsJsonArray("records").size();
            System.out.println("== " + (++n) + ". " + op.get("entity").getAsString() + " " + op.get("operation").getAsString()
                    + ": " + (result.isSuccess() ? "success" : "failed") + ", " + result.getSuccessPkIds().size() + " of " + count + " records done");
            result.getValidateInfos().forEach(info -> System.out.println("   " + info));
            if (result.getMessage() != null) {
                System.out.println("   message: " + result.getMessage());
            }
        }
        System.out.println("== stored records");
        for (String entity : EntityStore.touched()) {
            System.out.println(entity);
            EntityStore.all(entity).forEach(record -> System.out.println("   " + GSON.toJson(print(record))));
        }
        Map<Long, Map<String, Object>> paramsAfter = SWCSalaryParameterServiceHelper.nodes();
        for (Map.Entry<Long, Map<String, Object>> node : paramsAfter.entrySet()) {
            if (!node.getValue().equals(paramsBefore.get(node.getKey()))) {
                System.out.println("== parameter node " + node.getKey() + ": " + GSON.toJson(printValue(node.getValue())));
            }
        }
        HostCalls.list().forEach(call -> System.out.println("== service call " + call));
        if (input.has("sql")) {
            for (String table : input.getAsJsonObject("sql").keySet()) {
                System.out.println("== sql " + table);
                sqlRows(table).forEach(row -> System.out.println("   " + GSON.toJson(row)));
            }
        }
    }

    /** Empties the store, the parameter nodes, the locks and the call log. */
    public static void reset() {
        EntityStore.clear();
        SWCSalaryParameterServiceHelper.clear();
        DataMutex.clear();
        HostCalls.clear();
    }

    /** Loads the stored records, parameter nodes, SQL rows, locks and language of an input document. */
    public static void seed(JsonObject input) {
        if (input.has("lang")) {
            RequestContext.get().setLang(Lang.valueOf(input.get("lang").getAsString()));
        }
        if (input.has("store")) {
            for (Map.Entry<String, JsonElement> table : input.getAsJsonObject("store").entrySet()) {
                for (JsonElement json : table.getValue().getAsJsonArray()) {
                    EntityStore.save(table.getKey(), record(table.getKey(), json.getAsJsonObject()));
                }
            }
        }
        if (input.has("params")) {
            for (JsonElement json : input.getAsJsonArray("params")) {
                JsonObject node = json.getAsJsonObject();
                Map<String, Object> values = node.has("values") ? toMap(node.getAsJsonObject("values")) : null;
                SWCSalaryParameterServiceHelper.addNode(node.get("id").getAsLong(), node.get("number").getAsString(), values);
            }
        }
        if (input.has("sql")) {
            for (Map.Entry<String, JsonElement> table : input.getAsJsonObject("sql").entrySet()) {
                table.getValue().getAsJsonArray().forEach(row -> insert(table.getKey(), toMap(row.getAsJsonObject())));
            }
        }
        if (input.has("locks")) {
            for (JsonElement json : input.getAsJsonArray("locks")) {
                JsonObject lock = json.getAsJsonObject();
                DataMutex.lock(lock.get("id").getAsString(), lock.get("group").getAsString(), lock.get("entity").getAsString(), "another user");
            }
        }
        EntityStore.clearTouched();
    }

    public static void seed(String json) {
        seed(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Runs one operation of an input document through the operation service. */
    public static OperationResult run(JsonObject op) {
        String entity = op.get("entity").getAsString();
        OperateOption option = OperateOption.create();
        if (op.has("option")) {
            op.getAsJsonObject("option").entrySet().forEach(v -> option.setVariableValue(v.getKey(), v.getValue().getAsString()));
        }
        String key = op.get("operation").getAsString();
        if (op.has("ids")) {
            List<Object> ids = new ArrayList<>();
            op.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsLong()));
            return new OperationServiceImpl().localInvokeOperation(key, entity, ids.toArray(), option);
        }
        List<DynamicObject> records = new ArrayList<>();
        op.getAsJsonArray("records").forEach(json -> records.add(record(entity, json.getAsJsonObject())));
        return new OperationServiceImpl().localInvokeOperation(key, records.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult run(String json) {
        return run(JsonParser.parseString(json).getAsJsonObject());
    }

    /** A record of the entity from JSON; with the id of a stored record, that record with the given fields changed. */
    public static DynamicObject record(String entity, JsonObject json) {
        DynamicObject stored = json.has("id") ? EntityStore.find(entity, json.get("id").getAsLong()) : null;
        DynamicObject record = stored != null ? stored : new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(record, json);
        return record;
    }

    public static DynamicObject record(String entity, String json) {
        return record(entity, JsonParser.parseString(json).getAsJsonObject());
    }

    private static void fill(DynamicObject record, JsonObject json) {
        DynamicObjectType type = record.getDataEntityType();
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            if (property != null && "entry".equals(property.getKind())) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                rows.clear();
                for (JsonElement row : field.getValue().getAsJsonArray()) {
                    DynamicObject newRow = rows.addNew();
                    fill(newRow, row.getAsJsonObject());
                    newRow.set("seq", rows.size());
                }
            } else {
                record.set(field.getKey(), toValue(field.getValue()));
            }
        }
    }

    private static Object toValue(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toValue(e)));
            return list;
        }
        if (json.isJsonObject()) {
            return toMap(json.getAsJsonObject());
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        return primitive.getAsString();
    }

    private static Map<String, Object> toMap(JsonObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        json.entrySet().forEach(e -> map.put(e.getKey(), toValue(e.getValue())));
        return map;
    }

    /** A record as printed: references by id, rows as lists, empty values left out. */
    public static Map<String, Object> print(DynamicObject record) {
        Map<String, Object> printed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : record.values().entrySet()) {
            Object shown = printValue(field.getValue());
            if (shown != null && !"".equals(shown) && !(shown instanceof List && ((List<?>) shown).isEmpty())) {
                printed.put(field.getKey(), shown);
            }
        }
        return printed;
    }

    private static Object printValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.containsProperty("fbasedataid") ? row.getLong("fbasedataid_id") : print(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, printValue(v)));
            return map;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value;
    }

    private static void insert(String table, Map<String, Object> row) {
        String columns = String.join(",", row.keySet());
        String marks = String.join(",", java.util.Collections.nCopies(row.size(), "?"));
        SWCDbUtil.update(null, "insert into " + table + " (" + columns + ") values (" + marks + ")", row.values().toArray());
    }

    /** The rows of a SQL table, each by column name. */
    public static List<Map<String, Object>> sqlRows(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = SWCDbUtil.getConnection().prepareStatement("select * from " + table);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnName(i), printValue(resultSet.getObject(i)));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }
}
