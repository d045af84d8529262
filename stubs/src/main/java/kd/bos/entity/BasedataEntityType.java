package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the host platform SDK for this project: the type of a saved entity. */
public class BasedataEntityType extends DynamicObjectType {
	public BasedataEntityType(String name) {
		super(name);
	}
}
