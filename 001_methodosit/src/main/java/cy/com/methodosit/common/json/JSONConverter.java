package cy.com.methodosit.common.json;

import cy.com.methodosit.common.AccessException;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.TableData;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.apache.log4j.Logger;

/**
 * Converts the client data of a request, the resulting context and the select lists to and from JSON.
 * <p>
 * A client data is <code>{"parameters":{name:value,...},"tables":{name:table,...}}</code>, each table
 * holding its rows, row statuses, page number and flags. A context is
 * <code>{"clientData":{...},"messages":[{"level","code","text","table","control","row","args"},...]}</code>;
 * its form is the file named in the parameters, built again on the receiving side. A list is
 * <code>[{"code":...,"label":...},...]</code>.
 */
public class JSONConverter {
	private static final Logger log = Logger.getLogger(JSONConverter.class);

	/** TableData as it is, less the search index that it rebuilds on demand */
	private static final Gson gson = new GsonBuilder().serializeNulls().setExclusionStrategies(new ExclusionStrategy() {
		// The field is matched on both declaring class and name, so a valueIdx field of any other
		// class is still written. serializeNulls writes null fields and values instead of dropping
		// them.
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getDeclaringClass() == TableData.class && "valueIdx".equals(f.getName());
		}

		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	private JSONConverter() {
	}

	public static String toJSONString(ClientData clientData) {
		return toJSON(clientData).toString();
	}

	/**
	 * Messages come out grouped by level, in the order of Message.Level, not in the order they
	 * were added.
	 */
	public static String toJSONString(MetaWareJContext context) throws BackEndException, AccessException {
		JsonObject json = new JsonObject();
		json.add("clientData", toJSON(context.getClientData()));
		JsonArray messages = new JsonArray();
		Message contextMessages = context.getMessages();
		for (Message.Level level : Message.Level.values()) {
			// A context without messages still yields an empty "messages" array.
			if (contextMessages == null || !contextMessages.hasMessages(level)) {
				continue;
			}
			for (Message.MessageItem item : contextMessages.getMessages(level)) {
				JsonObject message = new JsonObject();
				message.addProperty("level", level.name());
				message.addProperty("code", item.getMsgCode());
				message.addProperty("table", item.getTableName());
				message.addProperty("control", item.getControlName());
				message.addProperty("row", item.getRow());
				// Text is sent only for messages not tied to a table. Table messages travel as
				// code, control, row and args, and the receiving side rebuilds them from these.
				if (item.getTableName() == null || "".equals(item.getTableName())) {
					message.addProperty("text", item.getText());
				}
				message.add("args", gson.toJsonTree(item.getAdditionalArgs()));
				messages.add(message);
			}
		}
		json.add("messages", messages);
		return json.toString();
	}

	/**
	 * Fills the client data with the parameters and tables of the JSON string and builds the
	 * context of its form, with the messages of the JSON string.
	 */
	public static MetaWareJContext createContextFromJSONString(ClientData newClientData, String json)
			throws IOException, BackEndException {
		JsonObject answer = parse(json);
		// withOutput is false here, so the caller's output type survives the answer's parameters.
		fill(newClientData, answer.getAsJsonObject("clientData"), false);
		MetaWareJContext context;
		try {
			// The form is built from the file parameter that fill has just set, so fill must come
			// first. An AccessException is rethrown as a BackEndException.
			context = new MetaWareJContext(newClientData, false);
		} catch (AccessException e) {
			throw new BackEndException(e);
		}
		JsonArray messages = answer.getAsJsonArray("messages");
		// A missing messages array means there are no messages.
		for (int i = 0; messages != null && i < messages.size(); i++) {
			JsonObject message = messages.get(i).getAsJsonObject();
			// A level name unknown to Message.Level makes valueOf throw IllegalArgumentException.
			Message.Level level = Message.Level.valueOf(message.get("level").getAsString());
			String code = string(message, "code");
			String table = string(message, "table");
			if (table != null && !"".equals(table)) {
				// Absent or null args become an empty array below.
				String[] args = gson.fromJson(message.get("args"), String[].class);
				context.getMessages().addMessage(code, table, string(message, "control"),
						message.get("row").getAsInt(), level, args == null ? new String[0] : args);
			} else {
				context.getMessages().addMessage(code, string(message, "text"), level);
			}
		}
		return context;
	}

	/** Fills an empty client data from the JSON string; an empty string leaves it empty */
	public static void fromJSONString(ClientData target, String json) throws IOException, BackEndException, AccessException {
		if (json == null || "".equals(json.trim())) {
			return;
		}
		// withOutput is true, so an output parameter in the JSON replaces the target's.
		fill(target, parse(json), true);
	}

	/**
	 * Codes and labels are paired by index. labels must hold at least codes.size() entries; extra
	 * labels are ignored.
	 */
	public static String marshalList(List<String> codes, List<String> labels) {
		JsonArray list = new JsonArray();
		for (int i = 0; i < codes.size(); i++) {
			JsonObject item = new JsonObject();
			item.addProperty("code", codes.get(i));
			item.addProperty("label", labels.get(i));
			list.add(item);
		}
		return list.toString();
	}

	public static void unMarshalList(String json, List<String> codes, List<String> values) throws IOException {
		try {
			// Entries are appended without clearing the lists, and a missing or null code or label
			// becomes a null entry. A non-array input or a non-object element surfaces as
			// IOException.
			for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
				codes.add(string(element.getAsJsonObject(), "code"));
				values.add(string(element.getAsJsonObject(), "label"));
			}
		} catch (JsonParseException | IllegalStateException e) {
			throw new IOException("Not a JSON list: " + e.getMessage(), e);
		}
	}

	private static JsonObject toJSON(ClientData clientData) {
		JsonObject parameters = new JsonObject();
		for (Enumeration<?> names = clientData.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			// A null parameter value is written as JSON null, which fill later skips.
			parameters.addProperty(name, clientData.getActualParameter(name));
		}
		JsonObject tables = new JsonObject();
		// Without tables an empty "tables" object is still written, which fill accepts.
		if (clientData.getTableNames() != null) {
			for (String table : clientData.getTableNames()) {
				tables.add(table, gson.toJsonTree(clientData.getTableData(table)));
			}
		}
		JsonObject json = new JsonObject();
		json.add("parameters", parameters);
		json.add("tables", tables);
		return json;
	}

	/**
	 * Copies parameters and tables into the client data. The output type of a client data that has
	 * one is kept unless withOutput is set: the receiver of an answer renders it its own way.
	 */
	private static void fill(ClientData target, JsonObject json, boolean withOutput) throws BackEndException {
		if (json == null) {
			throw new BackEndException("JSON without client data");
		}
		// The output type is kept only when the target already has one and the caller did not ask
		// for the JSON's.
		boolean keepOutput = !withOutput && target.getOutputType() != null;
		JsonObject parameters = json.getAsJsonObject("parameters");
		if (parameters != null) {
			for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
				// Null values are skipped rather than set, so the target's existing value stays.
				if (!(keepOutput && ClientData.PARAM_OUTPUT.equals(entry.getKey())) && !entry.getValue().isJsonNull()) {
					target.setParameter(entry.getKey(), entry.getValue().getAsString());
				}
			}
		}
		JsonObject tables = json.getAsJsonObject("tables");
		if (tables != null) {
			for (Map.Entry<String, JsonElement> entry : tables.entrySet()) {
				// A table of the same name in the target is replaced whole, not merged.
				target.setTableData(entry.getKey(), gson.fromJson(entry.getValue(), TableData.class));
			}
		}
	}

	private static JsonObject parse(String json) throws IOException {
		try {
			return JsonParser.parseString(json).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			// The whole input goes to the log, while the exception carries only the parser's
			// message.
			log.error("Not a JSON object: " + json);
			throw new IOException("Not a JSON object: " + e.getMessage(), e);
		}
	}

	/**
	 * Missing and JSON null both give null. An object value makes getAsString throw.
	 */
	private static String string(JsonObject json, String name) {
		JsonElement element = json.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
