/*
 * Checks WorkBenchConfigHelper on workbench rows built in memory. The entity numbers of a row
 * should be listed from the outermost level in. The relation map should be keyed by entity and
 * then by upper entity, skipping empty rows, with a later flag replacing an earlier one. Form
 * lookup by number should return the form object, or a number-to-id map that leaves out unknown
 * numbers.
 */
package kd.pmc.pmts.business.helper.workbench;

import static kd.pmc.pmts.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class WorkBenchConfigHelperTest {

	/**
	 * id is set to the same text as number. The object is never saved, since these methods read it
	 * straight from the row.
	 */
	private static DynamicObject entity(String number) {
		DynamicObject entity = new DynamicObject(new DynamicObjectType("bos_entityobject"));
		entity.set("id", number);
		entity.set("number", number);
		return entity;
	}

	@Test
	void entityNumbersGoOutermostFirst() {
		DynamicObject row = new DynamicObject(new DynamicObjectType("row"));
		row.set("entity", entity("pmts_task"));
		// Only entity and upupgroupentity are set. The expected list skips the unset middle level
		// and puts the upper-upper entity first.
		row.set("upupgroupentity", entity("pmpd_project"));
		assertEquals(Arrays.asList("pmpd_project", "pmts_task"), WorkBenchConfigHelper.getEntityObjs(row));
	}

	@Test
	void relationMapKeepsTheLaterFlagOfAnUpperEntity() {
		DynamicObject row = new DynamicObject(new DynamicObjectType("row"));
		for (String flag : Arrays.asList("1", "2")) {
			DynamicObject relation = new DynamicObject(new DynamicObjectType("entityrelation"));
			relation.set("rentity", entity("pmts_task"));
			relation.set("ruplevelentity", entity("pmts_wbs"));
			relation.set("rentityflag", flag);
			row.getDynamicObjectCollection("entityrelation").add(relation);
		}
		// A relation row with no fields is added last. The expected map shows it is skipped, and
		// of the two rows for the same pair, flag 2, the later one, is kept.
		row.getDynamicObjectCollection("entityrelation").add(new DynamicObject(new DynamicObjectType("entityrelation")));
		assertEquals(Collections.singletonMap("pmts_task", Collections.singletonMap("pmts_wbs", "2")),
				WorkBenchConfigHelper.getCurEntityRelationMap(row));
	}

	@Test
	void formIdsByNumber() {
		save("bos_formmeta", "id", "F1", "number", "test_form1", "name", "Form 1");
		save("bos_formmeta", "id", "F2", "number", "test_form2", "name", "Form 2");
		assertEquals("Form 1", WorkBenchConfigHelper.getOrigFormId("test_form1").getString("name"));
		// "none" has no saved form, so it is absent from the expected map rather than mapped to
		// null.
		assertEquals(Collections.singletonMap("test_form2", "F2"),
				WorkBenchConfigHelper.getOrigFormId(new HashSet<>(Arrays.asList("test_form2", "none"))));
	}
}
