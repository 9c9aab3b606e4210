/*
 * Base for fields that hold child fields. Subclasses supply storage and name lookup through
 * getFields and getField, and this class builds on them a depth-first flattening of the subtree
 * and a structural equality check.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class ContainerField extends Field {
	
	public ContainerField(String name, FieldType type) {
		super(name, type);
	}

	public ContainerField(Field parent, String name, FieldType type) {
		super(parent, name, type);
	}

	public ContainerField(ContainerField copyFrom) {
		super(copyFrom);
	}

	public abstract void addPadding(Field field);
	
	public abstract Collection<Field> getFields();
	
	public abstract Field getField(String fieldName);
	
	/**
	 * Depth-first pre-order walk: children are pushed to the front in reverse, so they come out in
	 * their own order before the next sibling. Containers with children are listed only when
	 * leafFieldsOnly is false, while empty containers always count as leaves: for {a:{b:1}, c:[]},
	 * leaves-only gives b, c and otherwise a, b, c.
	 */
	public List<Field> getEmbeddedFields(boolean leafFieldsOnly) {
		List<Field> allFields = new ArrayList<Field>();
		LinkedList<Field> q = new LinkedList<Field>();
		for (Field field : getFields()) 
			q.addLast(field);

		while (!q.isEmpty()) {
			Field field = q.pop();
			if (field instanceof ObjectField) {
				List<Field> embeddedFields = ((ObjectField)field).getFields();
				if (embeddedFields.size() > 0) {
					if (!leafFieldsOnly)
						allFields.add(field);
				} else {
					allFields.add(field);
				}
				for (int i = embeddedFields.size() - 1; i >= 0; --i) {
					Field embeddedField = embeddedFields.get(i);
					q.addFirst(embeddedField);
				}
			} else if (field instanceof ArrayField) {
				List<Field> elements = ((ArrayField)field).getElements();
				if (elements.size() > 0) {
					if (!leafFieldsOnly) 
						allFields.add(field);
				} else {
					allFields.add(field);					
				}
				for (int i = elements.size() - 1; i >= 0; --i) {
					Field element = elements.get(i);
					q.addFirst(element);
				}
			} else 
				allFields.add(field);
		}
		return allFields;
	}
	
	/**
	 * Field order is ignored: each field is found in other by name, then containers are compared
	 * recursively and leaves through hasEqualValue. The size check runs first, so a count mismatch
	 * returns false before any lookup.
	 */
	public boolean isEqual(ContainerField other) {
		if (other == null)
			return false;
		
		Collection<Field> fields = getFields();
		Collection<Field> otherFields = other.getFields();
		if (fields.size() != otherFields.size())
			return false;
		
		for (Field field : fields) {
			Field otherField = other.getField(field.getName());
			if (otherField == null)
				return false;
			if (field instanceof ContainerField) {
				if (!(otherField instanceof ContainerField))
					return false;
				if (!((ContainerField)field).isEqual((ContainerField)otherField))
					return false;
			} else {
				if (!field.hasEqualValue(otherField))
					return false;
			}
		}
		return true;
	}
}
