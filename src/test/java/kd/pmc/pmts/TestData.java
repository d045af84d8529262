/*
 * Helpers the tests share: save an entity from alternating name and value arguments, save a task
 * with fixed schedule fields, and link two tasks as predecessor and successor.
 */
package kd.pmc.pmts;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves test data into the stand-in's store, as the platform's users would enter it. */
public class TestData {

	public static DynamicObject save(String entity, Object... values) {
		DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/**
	 * name serves as both number and name, and every task has plan time one and needtime zero. The
	 * checker test counts on plan time one per task when it totals a path.
	 */
	public static DynamicObject task(DynamicObject project, DynamicObject wbs, String name, String status, long initid) {
		return save("pmts_task", "projectnum", project, "wbs", wbs, "number", name, "name", name, "scheduletype", "1",
				"executestatus", status, "plantime", BigDecimal.ONE, "needtime", BigDecimal.ZERO, "initid", initid);
	}

	/**
	 * The relation is stored on both tasks: post's prepositiontaskentry names pre, and pre's
	 * postpositiontaskentry names post.
	 */
	public static void link(DynamicObject pre, DynamicObject post) {
		DynamicObject row = new DynamicObject(new DynamicObjectType("prepositiontaskentry"));
		row.set("prepositiontask", pre);
		post.getDynamicObjectCollection("prepositiontaskentry").add(row);
		row = new DynamicObject(new DynamicObjectType("postpositiontaskentry"));
		row.set("postpositiontask", post);
		pre.getDynamicObjectCollection("postpositiontaskentry").add(row);
	}
}
