package kd.bos.dataentity.metadata;

/** Stand-in of the host platform SDK for this project: a property of an entity type. */
public interface IDataEntityProperty {
	String getName();
}
