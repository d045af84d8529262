package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in of the host platform SDK for this project: saves objects into the in-memory store. */
public class SaveServiceHelper {
	private static long lastId;

	/** Stores each object under its entity number, giving a new long id where its id is null or 0. */
	public static void save(DynamicObject[] objects) {
		for (DynamicObject obj : objects) {
			Object id = obj.getPkValue();
			if (id == null || id instanceof Number && ((Number) id).longValue() == 0) {
				id = ++lastId;
				obj.set("id", id);
			}
			ORM.STORE.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(id, obj);
		}
	}
}
