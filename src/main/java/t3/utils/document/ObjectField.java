/*
 * Keeps an object field's children as an ArrayList in the inherited value slot, in insertion
 * order, plus a lazily built array of the same children sorted by name. Each method that changes
 * the list also drops the sorted array. getFieldsSorted and getNextSiblingSorted rebuild it on
 * demand, so callers never see a stale order.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectField extends ContainerField {

	// for sorted fields
	protected Field[] sortedFields = null;
	protected Field.SortComparator sortComparator = new Field.SortComparator();

	public ObjectField(String name) {
		super(name, FieldType.OBJECT);
		value = new ArrayList<Field>();
	}
	
	public ObjectField(Field parent, String name) {
		super(parent, name, FieldType.OBJECT);
		value = new ArrayList<Field>();
	}
	
	// copy constructor
	public ObjectField(ObjectField copyFrom) {
		super(copyFrom);
		sortedFields = copyFrom.sortedFields;
		sortComparator = copyFrom.sortComparator;
	}

	public void addField(Field field) {
		field.parent = this;
		// docRoot and parentArray are copied from this object once, here. A later change to this
		// object's own values is not pushed down to children already added.
		field.docRoot = docRoot;
		field.parentArray = parentArray;
		((ArrayList<Field>) value).add(field);
		sortedFields = null;
	}

	public boolean replaceField(Field oldField, Field newField) {
		// find the oldField
		ArrayList<Field> children = (ArrayList<Field>) value;
		int sz = children.size();
		for (int i=0; i < sz; i++) {
			if (children.get(i) == oldField) {
				newField.parent = this;
				newField.docRoot = docRoot;
				newField.parentArray = parentArray;
				sortedFields = null;
				children.set(i, newField);
				return true;
			}
		}
		return false;
	}

	public boolean removeField(Field field) {
		// The cache is dropped even when the field is not found, which costs only a re-sort later.
		sortedFields = null;
		return ((ArrayList<Field>) value).remove(field);
	}
	
	public boolean removeField(String fieldName) {
		ArrayList<Field> fields = (ArrayList<Field>) value;
		int sz = fields.size();
		for (int i=0; i < sz; i++) {
			Field field = fields.get(i);
			// Only the first child with this name is removed; a later child with the same name
			// stays.
			if (field.getName().equals(fieldName)) {
				fields.remove(i);
				sortedFields = null;
				return true;
			}
		}
		return false;
	}

	public Object getFieldValue(String fieldName) {
		Field field = getField(fieldName);
		// Returns null both for a missing field and for a field whose value is null; use hasField
		// to tell them apart.
		return (field != null) ? field.getValue() : null;
	}
	
	@Override
	public void addPadding(Field padding) {
		addField(padding);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Field> getFields() {
		return (List<Field>) value;
	}

	public Field[] getFieldsSorted() {
		// re-sort the fields, if needed
		if (sortedFields == null) {
			sortFields();
		}
		return sortedFields;
	}

	protected void sortFields() {
		sortedFields = new Field[0];
		// toArray sizes a new array from the list. Arrays.sort on objects is stable, so children
		// with equal names keep their insertion order.
		sortedFields = ((ArrayList<Field>) value).toArray(sortedFields);
		Arrays.sort(sortedFields, sortComparator);
	}

	public boolean hasChildren() {
		return ((ArrayList<Field>) value).size() > 0;
	}

	public int getNumChildren() {
		return ((ArrayList<Field>) value).size();
	}

	@Override
	public Field getField(String fieldName) {
		for (Field field : ((ArrayList<Field>) value)) {
			if (field.name.equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	// gets the next sibling field, in the same order as the original values
	// if there is none, returns the last other child (or this object if there is none)
	public Field getNextSibling(Field child) {
		ArrayList<Field> children = (ArrayList<Field>) value;
		boolean isNext = false;
		// Example with children [a, b, c]: child b gives c, child c gives b, and a child not in
		// the list gives c. If a is the only child, it gives this object.
		Field prevSibling = this;
		for (Field field : children) {
			if (isNext) {
				return field;
			} else if (field == child) {
				isNext = true;
			} else {
				prevSibling = field;
			}
		}
		return prevSibling;
	}

	// gets the next sibling field, in name order
	// if there is none, returns the last other child (or this object if there is none)
	public Field getNextSiblingSorted(Field child) {
		// re-sort the fields, if needed
		if (sortedFields == null) {
			sortFields();
		}
		boolean isNext = false;
		Field prevSibling = this;
		for (Field field : sortedFields) {
			if (isNext) {
				return field;
			} else if (field == child) {
				isNext = true;
			} else {
				prevSibling = field;
			}
		}
		// might be last item  
		return prevSibling;
	}
	
	public boolean hasField(String fieldName) {
		return (getField(fieldName) != null);
	}
	
	@Override
	public void setSyncTypeForAll(SyncType syncType) {
		super.setSyncTypeForAll(syncType);
		for (Field field : (List<Field>) value) {
			field.setSyncTypeForAll(syncType);
		}
	}

	/**
	 * @see java.lang.Object#toString
	 */
	public String toString() {
		List<Field> fields = (List<Field>) value;
		// Padding placeholders are skipped. Three children, one of them padding, print as "{ 2
		// fields }", while getNumChildren still reports 3.
		int numNonPaddingFields = 0;
		for (Field f : fields) {
			if (!f.isPadding()) {
				numNonPaddingFields++;
			}
		}
		return "{ " + numNonPaddingFields + " fields }";
	}

}
