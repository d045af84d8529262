package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform SDK for this project: loads from the in-memory store. */
public class BusinessDataServiceHelper {
	/** The first row of the query, or null. */
	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The saved object itself, or null. */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return ORM.STORE.getOrDefault(type.getName(), Collections.emptyMap()).get(pk);
	}
}
