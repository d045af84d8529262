package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in of the host platform SDK for this project: an entity or entry row type, by name, with its properties. */
public class DynamicObjectType {
	private final String name;
	private final List<IDataEntityProperty> properties = new ArrayList<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<IDataEntityProperty> getProperties() {
		return properties;
	}
}
