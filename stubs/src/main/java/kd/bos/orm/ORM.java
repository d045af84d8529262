package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the host platform SDK for this project: creates objects; holds the in-memory store of saved objects. */
public class ORM {
	/** The saved objects of each entity number, by id. */
	public static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(DynamicObjectType type) {
		return new DynamicObject(type);
	}
}
