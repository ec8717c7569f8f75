// Stand-in for the host (Atlassian SAL plug-in settings): global settings kept in a table of the host database.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * One set of global settings in the table STANDIN_PLUGIN_SETTINGS, so they survive a restart.
 * A value is a String, a List of String or a Map of String to String, as SAL keeps them; lists
 * and maps are stored as JSON text next to their kind (S, L or M).
 */
public class HostPluginSettings implements PluginSettingsFactory, PluginSettings {

	private final HostDatabase database;

	/** The launcher creates it over its database: {@code new HostPluginSettings(database)}. */
	public HostPluginSettings(HostDatabase database) {
		this.database = database;
		update("CREATE TABLE IF NOT EXISTS STANDIN_PLUGIN_SETTINGS (SETTING_KEY VARCHAR(255) PRIMARY KEY,"
				+ " SETTING_KIND CHAR(1) NOT NULL, SETTING_VALUE CLOB)");
	}

	public PluginSettings createGlobalSettings() {
		return this;
	}

	public synchronized Object get(String key) {
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT SETTING_KIND, SETTING_VALUE FROM STANDIN_PLUGIN_SETTINGS WHERE SETTING_KEY = ?")) {
			statement.setString(1, key);
			try (ResultSet result = statement.executeQuery()) {
				if (!result.next()) {
					return null;
				}
				String text = result.getString(2);
				switch (result.getString(1)) {
				case "L":
					List<String> list = new ArrayList<>();
					for (Object element : new JSONArray(text)) {
						list.add((String) element);
					}
					return list;
				case "M":
					JSONObject object = new JSONObject(text);
					Map<String, String> map = new HashMap<>();
					for (String name : object.keySet()) {
						map.put(name, object.getString(name));
					}
					return map;
				default:
					return text;
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized Object put(String key, Object value) {
		if (value == null) {
			return remove(key);
		}
		String kind;
		String text;
		if (value instanceof String) {
			kind = "S";
			text = (String) value;
		} else if (value instanceof List) {
			kind = "L";
			text = new JSONArray((List<?>) value).toString();
		} else if (value instanceof Map) {
			// A Properties value, which SAL gives back from get as Properties, is kept here as a
			// map and comes back as a HashMap.
			kind = "M";
			text = new JSONObject((Map<?, ?>) value).toString();
		} else {
			throw new IllegalArgumentException("Property type: " + value.getClass() + " not supported");
		}
		Object previous = get(key);
		update("MERGE INTO STANDIN_PLUGIN_SETTINGS (SETTING_KEY, SETTING_KIND, SETTING_VALUE) KEY (SETTING_KEY)"
				+ " VALUES (?, ?, ?)", key, kind, text);
		return previous;
	}

	public synchronized Object remove(String key) {
		Object previous = get(key);
		update("DELETE FROM STANDIN_PLUGIN_SETTINGS WHERE SETTING_KEY = ?", key);
		return previous;
	}

	private void update(String sql, String... parameters) {
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setString(i + 1, parameters[i]);
			}
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
