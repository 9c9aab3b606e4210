/*
 * Wraps one ArrayField as a document: the constructor stores the array as its only field and
 * points the docRoot of every nested element at this document. The overridden add, replace and
 * remove methods refuse changes, so getArray can always read the array at position 0.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

public class ArrayDocument extends Document {

	@SuppressWarnings("unchecked")
	public ArrayDocument(ArrayField array) {
		this.type = FieldType.ARRAY_DOCUMENT;
		// Calls the parent's addField directly, because this class's own override ignores every
		// field.
		super.addField(array);
		updateDocRoot(array);
	}

	@Override
	public void addField(Field field) {
		// It is not allowed to add or pull fields from ArrayDocument.
		// You should work with sub-array
		return;
	}
	
	@Override
	public boolean replaceField(Field oldField, Field newField) {
		return false;
	}
	
	@Override
	public boolean removeField(Field field) {
		return false;
	}
	
	@Override
	public boolean removeField(String fieldName) {
		return false;
	}
	
	public ArrayField getArray() {
		return (ArrayField)((ArrayList<Field>)value).get(0);
	}
	
	/**
	 * Breadth-first walk that sets docRoot on each element at any depth, descending into both
	 * arrays and objects; the array passed in is not itself visited.
	 */
	private void updateDocRoot(ArrayField array) {
		List<Field> q = new ArrayList<Field>();
		for (Field element : array.getElements())
			q.add(element);

		while (!q.isEmpty()) {
			Field field = q.remove(0);
			field.docRoot = this;
			if (field instanceof ArrayField) {
				for (Field element : ((ArrayField)field).getElements())
					q.add(element);
			} else if (field instanceof ObjectField) {
				for (Field child : ((ObjectField)field).getFields())
					q.add(child);
			}
		}
	}
}
