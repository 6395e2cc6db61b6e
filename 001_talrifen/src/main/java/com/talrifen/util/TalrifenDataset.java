package com.talrifen.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns and rows of a query result or of the rows bound to a statement, exchanged as
 * {"columnInfos":[{"name":..,"type":..}],"rows":[{column: value}]}.
 */
public class TalrifenDataset {

	public static class Column {
		private final String name;
		private final TalrifenData.DataType type;

		public Column(String name, TalrifenData.DataType type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public TalrifenData.DataType getType() {
			return type;
		}
	}

	public static class Row {
		private final Map<String, Object> values = new LinkedHashMap<String, Object>();

		public Row() {
		}

		public Map<String, Object> getValues() {
			return values;
		}
	}

	private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
	private final List<Row> rows = new ArrayList<Row>();

	/** The name ("input" or "output") only tells the reader which side of a statement it holds. */
	public TalrifenDataset(String name) {
	}

	public Map<String, Column> getColumns() {
		return columns;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void fromJSONObject(JSONObject dataset) throws JSONException {
		columns.clear();
		rows.clear();
		JSONArray columnInfos = dataset.optJSONArray("columnInfos");
		for (int i = 0; columnInfos != null && i < columnInfos.length(); i++) {
			JSONObject info = columnInfos.getJSONObject(i);
			String columnName = info.getString("name");
			columns.put(columnName, new Column(columnName, TalrifenData.DataType.fromCode(info.optInt("type", 1))));
		}
		JSONArray jrows = dataset.optJSONArray("rows");
		for (int i = 0; jrows != null && i < jrows.length(); i++) {
			JSONObject jrow = jrows.getJSONObject(i);
			Row row = new Row();
			Iterator<String> keys = jrow.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				row.getValues().put(key, jrow.isNull(key) ? null : jrow.get(key));
			}
			rows.add(row);
		}
	}

	public String toJSONString() {
		try {
			JSONArray columnInfos = new JSONArray();
			for (Column column : columns.values()) {
				columnInfos.put(new JSONObject().put("name", column.getName()).put("type", column.getType().getCode()));
			}
			JSONArray jrows = new JSONArray();
			for (Row row : rows) {
				JSONObject jrow = new JSONObject();
				for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
					jrow.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
				}
				jrows.put(jrow);
			}
			return new JSONObject().put("columnInfos", columnInfos).put("rows", jrows).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
