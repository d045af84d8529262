package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/** Stand-in of the host platform SDK for this project: a query condition ("=", "in", "is null") with its or-ed conditions. */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ors = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter or(String property, String cp, Object value) {
		ors.add(new QFilter(property, cp, value));
		return this;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The properties of this condition and of its or-ed conditions. */
	public List<String> getProperties() {
		List<String> properties = new ArrayList<>();
		properties.add(property);
		ors.forEach(f -> properties.addAll(f.getProperties()));
		return properties;
	}

	/** Whether the values that valueOf gives by property pass this condition or one of its or-ed conditions. */
	public boolean test(Function<String, Object> valueOf) {
		Object actual = valueOf.apply(property);
		boolean passed;
		switch (cp) {
		case "=":
			passed = same(actual, value);
			break;
		case "in":
			Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
			passed = values.stream().anyMatch(v -> same(actual, v));
			break;
		case "is null":
			passed = actual == null;
			break;
		default:
			throw new UnsupportedOperationException(cp);
		}
		return passed || ors.stream().anyMatch(f -> f.test(valueOf));
	}

	/** Equality with numbers compared by value, so Integer 7 equals Long 7. */
	public static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return Objects.equals(a, b);
	}
}
