/*
 * Evaluates select expressions by plain text splitting, unlike the platform's data set, which
 * parses full expressions. concat arguments are split on every comma, even a quoted one, and any
 * expression containing a plus is summed as numbers.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform SDK for this project: rows of named columns. A select takes plain
 * columns, "expr as name", concat(a,'_',b) of columns and quoted texts, and a+b of numbers.
 */
public class DataSet implements Iterable<Row> {
	private final List<Map<String, Object>> rows;

	public DataSet(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	public DataSet select(String fields) {
		List<String> split = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < fields.length(); i++) {
			char c = fields.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0) {
				split.add(fields.substring(start, i));
				start = i + 1;
			}
		}
		split.add(fields.substring(start));
		return select(split.toArray(new String[0]));
	}

	public DataSet select(String[] fields) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> out = new LinkedHashMap<>();
			for (String field : fields) {
				String[] parts = field.trim().split("\\s+as\\s+");
				out.put(parts[parts.length - 1], eval(parts[0], row));
			}
			result.add(out);
		}
		return new DataSet(result);
	}

	private static Object eval(String expr, Map<String, Object> row) {
		if (expr.startsWith("concat(")) {
			StringBuilder text = new StringBuilder();
			for (String arg : expr.substring(7, expr.length() - 1).split(",")) {
				arg = arg.trim();
				text.append(arg.startsWith("'") ? arg.substring(1, arg.length() - 1) : row.get(arg));
			}
			return text.toString();
		}
		if (expr.contains("+")) {
			BigDecimal sum = BigDecimal.ZERO;
			for (String arg : expr.split("\\+")) {
				sum = sum.add(new BigDecimal(String.valueOf(row.get(arg.trim()))));
			}
			return sum;
		}
		return row.get(expr);
	}

	public JoinDataSet leftJoin(DataSet right) {
		return new JoinDataSet(this, right);
	}

	public DataSet copy() {
		return new DataSet(rows);
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.stream().map(Row::new).iterator();
	}

	/** A left join: every left row once per matching right row, the right fields null where none matches. */
	public static class JoinDataSet {
		private final DataSet left;
		private final DataSet right;
		private String leftKey;
		private String rightKey;
		private String[] leftFields;
		private String[] rightFields;

		JoinDataSet(DataSet left, DataSet right) {
			this.left = left;
			this.right = right;
		}

		public JoinDataSet on(String leftKey, String rightKey) {
			this.leftKey = leftKey;
			this.rightKey = rightKey;
			return this;
		}

		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			this.leftFields = leftFields;
			this.rightFields = rightFields;
			return this;
		}

		public DataSet finish() {
			List<Map<String, Object>> result = new ArrayList<>();
			for (Map<String, Object> l : left.rows) {
				List<Map<String, Object>> matches = right.rows.stream()
						.filter(r -> l.get(leftKey) != null && QFilter.same(l.get(leftKey), r.get(rightKey)))
						.collect(Collectors.toList());
				if (matches.isEmpty()) {
					matches.add(Collections.emptyMap());
				}
				for (Map<String, Object> r : matches) {
					Map<String, Object> out = new LinkedHashMap<>();
					for (String field : leftFields) {
						out.put(field, l.get(field));
					}
					for (String field : rightFields) {
						out.put(field, r.get(field));
					}
					result.add(out);
				}
			}
			return new DataSet(result);
		}
	}
}
