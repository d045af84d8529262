package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in of the host platform SDK for this project: entity types built from the app's metadata
 * resource entitymeta.properties, whose lines "entity.entry=field,..." name the entries of an entity.
 */
public class MetadataServiceHelper {
	private static final Properties metadata = new Properties();

	static {
		try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/entitymeta.properties")) {
			if (in != null) {
				metadata.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static BasedataEntityType getDataEntityType(String name) {
		BasedataEntityType type = new BasedataEntityType(name);
		for (String key : metadata.stringPropertyNames()) {
			if (key.startsWith(name + ".")) {
				DynamicObjectType itemType = new DynamicObjectType(key.substring(name.length() + 1));
				for (String field : metadata.getProperty(key).split(",")) {
					itemType.getProperties().add(() -> field.trim());
				}
				type.getProperties().add(new EntryProp(itemType));
			}
		}
		return type;
	}
}
