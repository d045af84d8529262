/*
 * Reads workbench configuration: entity numbers on a row's grouping levels, relation flags in its
 * entityrelation entries, and bos_formmeta records found by form number. The static methods keep
 * no state.
 */
package kd.pmc.pmts.business.helper.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkBenchConfigHelper {

	private static final String BOS_FORMMETA = "bos_formmeta";

	/**
	 * 返回当前实体对象所有的实体编码
	 */
	public static List<String> getEntityObjs(DynamicObject entityRowObj) {
		// Keys run from the outermost grouping level to the plain entity, so results keep that
		// order; empty references and null keys add nothing.
		List<String> entityObjs = new ArrayList<>(2);
		List<String> ENTITY_KEYS = Arrays.asList("upupgroupentity", "upgroupentity", "groupentity", "entity");
		for (String entityKey : ENTITY_KEYS) {
			Optional<DynamicObject> optionalEntity = Optional.ofNullable(entityRowObj.getDynamicObject(entityKey));
			optionalEntity.ifPresent((entity) -> {
				String pkValue = (String) entity.getPkValue();
				if (pkValue != null) {
					entityObjs.add(pkValue);
				}
			});
		}
		return entityObjs;
	}

	/**
	 *  返回当前实体对象 实体关联关系的map
	 */
	public static Map<String, Map<String, String>> getCurEntityRelationMap(DynamicObject entityRowObj) {
		DynamicObjectCollection entityRelations = entityRowObj.getDynamicObjectCollection("entityrelation");
		Map<String, Map<String, String>> result = new HashMap<>(4);
		// Groups upper-level entity numbers and their flags under each related entity number, in
		// entry order; a repeated upper-level number overwrites its flag.
		for (DynamicObject entityRow : entityRelations) {
			DynamicObject entity = entityRow.getDynamicObject("rentity");
			if (entity != null) {
				Map<String, String> relationMap = result.computeIfAbsent(entity.getString("number"),
						(t) -> new LinkedHashMap<>(2));
				String rentityFlag = entityRow.getString("rentityflag");
				// Rows with a related entity are expected to carry an upper-level entity too, as
				// it is read unchecked.
				String rupLevelEntity = entityRow.getDynamicObject("ruplevelentity").getString("number");
				relationMap.put(rupLevelEntity, rentityFlag);
			}
		}
		return result;
	}

	/**
	 * 获取当前实体的ID
	 */
	public static DynamicObject getOrigFormId(String formId) {
		// Returns the whole metadata record for the form number, not only its id.
		QFilter f = new QFilter("number", "=", formId);
		QFilter[] filters = { f };
		DynamicObject formData = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, "id, number,name," + "basedatafield, masterid", filters);
		return formData;
	}

	/**
	 * 获取当前实体的所有ID
	 */
	public static Map<String, String> getOrigFormId(Set<String> formIds) {
		QFilter f = new QFilter("number", "in", formIds);
		QFilter[] filters = { f };
		DynamicObjectCollection formDatas = QueryServiceHelper.query(BOS_FORMMETA, "id, number,name,basedatafield, masterid", filters);
		// Maps form number to id; for duplicate numbers the first record wins.
		Map<String, String> collect = formDatas.stream()
				.collect(Collectors.toMap(formData -> formData.getString("number"), formData -> formData.getString("id"), (v1, v2) -> (v1), HashMap::new));
		return collect;
	}
}
