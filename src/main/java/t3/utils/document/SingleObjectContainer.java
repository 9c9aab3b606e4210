package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple container class for an object field.
 */
public class SingleObjectContainer {

	private ObjectField object; // this should be the top-level object

	public SingleObjectContainer(ObjectField object) {
		this.object = object;
	}

	public ObjectField getObject() {
		return object;
	}

	public void setObject(ObjectField object) {
		this.object = object;
	}

	/**
	 * Returns a fresh one-element list each call, holding the object even when it is null.
	 */
	public List<ObjectField> getObjectAsList() {
		ArrayList<ObjectField> list = new ArrayList<>();
		list.add(object);
		return list;
	}

}
