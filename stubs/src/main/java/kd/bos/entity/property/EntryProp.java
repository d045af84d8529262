package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the host platform SDK for this project: an entry (a collection of rows) of an entity. */
public class EntryProp implements IDataEntityProperty {
	private final DynamicObjectType itemType;

	public EntryProp(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	@Override
	public String getName() {
		return itemType.getName();
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
