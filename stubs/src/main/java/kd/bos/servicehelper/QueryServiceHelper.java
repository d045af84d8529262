/*
 * Answers queries from the in-memory ORM.STORE that SaveServiceHelper fills, rather than from a
 * database as the platform's QueryServiceHelper does. For each stored object of the entity, rows
 * joins the object with every row of each entry its fields or filters name. It keeps the rows that
 * pass all QFilters, sorts on one field when an order is given, and maps each row to the named
 * columns. query and queryDataSet both wrap these rows.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform SDK for this project: queries over the in-memory store. A saved object
 * gives one row per row of each entry named in the fields or filters (one row of nulls for an empty
 * entry); a path walks references, and a reference gives its id; "x as y" names a column.
 */
public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String order) {
		DynamicObjectType type = new DynamicObjectType(entity);
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (Map<String, Object> row : rows(entity, fields, filters, order)) {
			DynamicObject obj = new DynamicObject(type);
			row.forEach(obj::set);
			result.add(obj);
		}
		return result;
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String order) {
		return new DataSet(rows(entity, fields, filters, order));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters, String order) {
		Map<String, String> columns = new LinkedHashMap<>();
		for (String field : fields.split(",")) {
			String[] parts = field.trim().split("\\s+as\\s+");
			columns.put(parts[parts.length - 1], parts[0]);
		}
		Set<String> firstNames = new LinkedHashSet<>();
		List<String> paths = new ArrayList<>(columns.values());
		for (QFilter filter : filters) {
			paths.addAll(filter.getProperties());
		}
		paths.forEach(path -> firstNames.add(path.split("\\.")[0]));

		List<Function<String, Object>> found = new ArrayList<>();
		for (DynamicObject obj : ORM.STORE.getOrDefault(entity, Collections.emptyMap()).values()) {
			List<Map<String, DynamicObject>> entryRows = new ArrayList<>();
			entryRows.add(new HashMap<>());
			for (String name : firstNames) {
				if (obj.get(name) instanceof DynamicObjectCollection) {
					List<DynamicObject> rows = new ArrayList<>(obj.getDynamicObjectCollection(name));
					if (rows.isEmpty()) {
						rows.add(null);
					}
					List<Map<String, DynamicObject>> product = new ArrayList<>();
					for (Map<String, DynamicObject> entryRow : entryRows) {
						for (DynamicObject row : rows) {
							Map<String, DynamicObject> next = new HashMap<>(entryRow);
							next.put(name, row);
							product.add(next);
						}
					}
					entryRows = product;
				}
			}
			for (Map<String, DynamicObject> entryRow : entryRows) {
				Function<String, Object> valueOf = path -> value(obj, entryRow, path);
				boolean passed = true;
				for (QFilter filter : filters) {
					passed &= filter.test(valueOf);
				}
				if (passed) {
					found.add(valueOf);
				}
			}
		}
		if (order != null) {
			String[] words = order.trim().split("\\s+");
			int sign = words.length > 1 && words[1].equalsIgnoreCase("desc") ? -1 : 1;
			found.sort((a, b) -> {
				Comparable x = (Comparable) a.apply(words[0]);
				Comparable y = (Comparable) b.apply(words[0]);
				return sign * (x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y));
			});
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Function<String, Object> valueOf : found) {
			Map<String, Object> row = new LinkedHashMap<>();
			columns.forEach((name, path) -> row.put(name, valueOf.apply(path)));
			result.add(row);
		}
		return result;
	}

	/** The value at a dotted path, the first name taken from the entry row where it names an entry. */
	private static Object value(DynamicObject obj, Map<String, DynamicObject> entryRow, String path) {
		Object current = obj;
		for (String name : path.split("\\.")) {
			if (!(current instanceof DynamicObject)) {
				return null;
			}
			current = current == obj && entryRow.containsKey(name) ? entryRow.get(name) : ((DynamicObject) current).get(name);
		}
		return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
	}
}
