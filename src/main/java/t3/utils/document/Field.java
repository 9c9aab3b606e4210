package t3.utils.document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import t3.utils.DBValueConverter;
import t3.utils.syncview.SyncLocation;

public class Field {

	// constants for special array field names
	public static final String UNSPECIFIED_ARRAY_ELEMENT_NAME = "$";
	
	public static class SortComparator implements Comparator<Field> {
		public int compare(Field o1, Field o2) {
			// case sensitive sort
			return o1.name.compareTo(o2.name);
		}
	};

	// If non-null, this overrides the info normally displayed for this field in the GUI
	private FieldDisplayNameDecorator decorator = null;

	protected FieldType type;
	protected String name;
	protected Object value;
	protected Document docRoot = null;
	protected Field parent = null;

	protected boolean highlight = false;
	protected ArrayField parentArray = null;

	private SyncType syncType = SyncType.IDENTICAL;
	private SyncLocation syncLocation;
	private boolean padding; // true if this field is a placeholder used to make fields line up in the sync view
	private Field correspondingField;
	
	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public Field(String name, FieldType type, Object value) {
		this(name, type);
		this.value = value;
	}
	
	public Field(Field parent, String name, FieldType type) {
		this.parent = parent;
		this.name = name;
		this.type = type;
	}

	public Field(Field parent, String name, FieldType type, Object value) {
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.value = value;
	}
	
	/**
	 * Shallow copy: parent, root, parent array and corresponding field are shared with the source,
	 * and the decorator is not copied at all.
	 */
	public Field(Field copyFrom) {
		type = copyFrom.type;
		name = copyFrom.name;
		value = copyFrom.value;
		docRoot = copyFrom.docRoot;
		parent = copyFrom.parent;
		highlight = copyFrom.highlight;
		parentArray = copyFrom.parentArray;
		syncType = copyFrom.syncType;
		syncLocation = copyFrom.syncLocation;
		padding = copyFrom.padding;
		correspondingField = copyFrom.correspondingField;
	}
	
	public FieldDisplayNameDecorator getDecoratorOrNull() {
		return decorator;
	}
	
	public void setDecorator(FieldDisplayNameDecorator decorator) {
		this.decorator = decorator;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}
	
	public Object getRawValue(DBValueConverter dbValueConverter) {
		return dbValueConverter.convertFieldValueToDBValue(this);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public Field getParent() {
		return parent;
	}

	// field types which will override this methods are "object" and "array" fields
	public boolean hasChildren() {
		return false;
	}

	/**
	 * Compares by identity and never checks this field itself, so a field is not its own ancestor.
	 */
	public boolean hasAncestor(Field ancestor) {
		Field curr = parent;
		while (curr != null) {
			if (curr == ancestor) {
				return true;
			}
			curr = curr.parent;
		}
		return false;
	}

	public int getNumChildren() {
		return 0;
	}

	public Field getField(String fieldName) {
		return null;
	}
	
	/**
	 * Returns true if this field should be highlighted (their background set to a lighter color)
	 * 
	 * @return
	 */
	public boolean isHighlight() {
		return highlight;
	}
	
	/**
	 * Sets whether this field should be highlighted (their background set to a lighter color)
	 * @param highlight
	 */
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public Document getDocRoot() {
		return docRoot;
	}
	
	public Object getDocIdValue() {
		Document doc = docRoot;
		return (doc != null) ? doc.getIdValue() : null;
	}
	
	public Object getRawDocIdValue(DBValueConverter dbValueConverter) {
		Document doc = docRoot;
		return (doc != null) ? doc.getRawIdValue(dbValueConverter) : null;
	}

	// this is the field path, using a dot to separate fields
	public String getPathName() {
		StringBuilder pathName = new StringBuilder(name);
		Field curr = parent;
		// Walking stops at the Document so its name never enters the path. A field c under b under
		// a under the document gives "a.b.c".
		while (curr != null && !(curr instanceof Document)) {
			pathName.insert(0, '.');
			pathName.insert(0, curr.name);
			curr = curr.parent;
		}
		return pathName.toString();
	}

	public List<String> getPathNameAsList() {
		// put all the field names into a list, so "a.b.c" ends up as "[a, b, c]"
		ArrayList<String> pathList = new ArrayList<String>();
		pathList.add(name);
		Field curr = parent;
		while (curr != null && !(curr instanceof Document)) {
			pathList.add(0, curr.name);
			curr = curr.parent;
		}
		return pathList;
	}

	public List<Field> getFieldPath() {
		// put all the fields into a list, so "a.b.c" ends up as "[a, b, c]"
		ArrayList<Field> fieldPath = new ArrayList<Field>();
		fieldPath.add(this);
		Field curr = parent;
		while (curr != null && !(curr instanceof Document)) {
			fieldPath.add(0, curr);
			curr = curr.parent;
		}
		return fieldPath;
	}

	public boolean isTopLevelField() {
		// True only when the direct parent has type DOCUMENT, not merely when it is an instance of
		// Document.
		return (parent != null && parent.getType() == FieldType.DOCUMENT);
	}

	/**
	 * The path is built before the root check but only compared when a root exists; a field with
	 * no root is never the id.
	 */
	public boolean isDocId() {
		String pathName = getPathName();
		if (getDocRoot() == null) {
			return false;
		}
		return pathName.equals(getDocRoot().getIdFieldName());
	}

	// a convenience method, to check if this field represents an array element
	public boolean isArrayElement() {
		return (parent != null) && (parent.getType() == FieldType.ARRAY);
	}

	public ArrayField getParentArray() {
		return parentArray;
	}
	
	/**
	 * Returns the field whose parent is an array (this is most often <code>this</code>).
	 * 
	 * Note: this is similar to {@link #getParentArray()}, but the return value is
	 * quite different: {@link #getParentArray()} returns the base ArrayField
	 * while this field returns an Field whose parent (if non-null) is the ArrayField.
	 * @return
	 */
	public Field getParentArrayElement() {
		// Starts at this field itself, so an array element returns itself; null means no ancestor
		// sits in an array.
		Field curr = this;
		while (curr != null) {
			if (curr.isArrayElement()) {
				return curr;
			}
			curr = curr.parent;
		}
		return null;
	}
	
	public SyncType getSyncType() {
		return syncType;
	}

	public void setSyncType(SyncType syncType) {
		this.syncType = syncType;
	}
	
	public SyncLocation getSyncLocation() {
		return syncLocation;
	}

	public void setSyncLocation(SyncLocation syncLocation) {
		this.syncLocation = syncLocation;
	}
	
	public void setSyncTypeForAll(SyncType syncType) {
		// non-nested fields only set their own type
		this.syncType = syncType;
	}

	public Field getCorrespondingField() {
		return correspondingField;
	}
	
	public void setCorrespondingField(Field correspondingField) {
		this.correspondingField = correspondingField;
	}
	
	public boolean isPadding() {
		return padding;
	}
	
	public void setPadding(boolean padding) {
		this.padding = padding;
	}
	
	public Field getFieldWithPath(List<Field> fieldPath, int startIndex) {
		return getFieldWithPath(fieldPath, startIndex, fieldPath.size());
	}
	
	public Field getFieldWithPath(List<Field> fieldPath, int startIndex, int endIndex) {
		if (fieldPath == null) {
			return this;
		}
		Field curr = this;
		// Only indices below both endIndex and the list size are visited; a startIndex at or past
		// that bound returns this unchanged.
		int sz = Math.min(fieldPath.size(), endIndex);
		for (int i=startIndex; i < sz; i++) {
			Field field = fieldPath.get(i);
			FieldType fieldType = field.getType();
			// Placeholder elements in the path consume no level of this tree, so the walk stays on
			// the current field for them.
			if (fieldType == FieldType.UNSPECIFIED_ARRAY_ELEMENT) {
				continue;
			}
			if (curr instanceof ObjectField) {
				curr = curr.getField(field.name);
			} else if (curr instanceof ArrayField) {
				curr = ((ArrayField)curr).getElement(field.name);
			} else {
				curr = null;
			}
			// A matching name is not enough: the found field must also have the same type as the
			// path entry, otherwise the lookup fails with null.
			if (curr == null || curr.getType() != field.type) {
				return null;
			}
		}
		return curr;
	}
	
	public Field getFieldWithPath(List<String> path) {
		if (path.isEmpty()) {
			return this;
		}
		Field curr = this;
		for (int i=0; i < path.size(); i++) {
			String fieldName = path.get(i);
			// Entries equal to "$" are skipped without moving down, unlike the type-based check in
			// the Field-list overload.
			if (fieldName.equals(UNSPECIFIED_ARRAY_ELEMENT_NAME)) {
				continue;
			}
			if (curr instanceof ObjectField) {
				curr = curr.getField(fieldName);
			} else if (curr instanceof ArrayField) {
				curr = ((ArrayField)curr).getElement(fieldName);
			} else {
				curr = null;
			}
			if (curr == null) {
				return null;
			}
		}
		return curr;
	}
	
	public Field getFieldWithPathName(String pathName) {
		if (pathName == null) {
			return null;
		}
		// The name is split on every dot, so a field name that itself contains a dot cannot be
		// reached this way. For example "a.b.c" becomes [a, b, c].
		String[] path = pathName.split("\\.");
		return getFieldWithPath(Arrays.asList(path));
	}
	
	public Field getTopMostOneSideOnlyField() {
		if (syncType != null && SyncType.ONE_SIDE_ONLY.contains(syncType)) {
			Field result = this;
			// Climbs while the parent has exactly the same sync type, returning the highest
			// ancestor of the run; a field whose type is outside ONE_SIDE_ONLY gets null.
			while (result.parent != null && syncType.equals(result.parent.syncType)) {
				result = result.parent;
			}
			return result;
		}
		return null;
	}
	
	public boolean hasEqualValue(Field other) {
		if (other == null) {
			return false;
		}
		// Pattern and byte[] do not compare by content with equals, so regexes are compared by
		// flags and source text and byte arrays element by element.
		if (value instanceof Pattern) {
			if (other.value instanceof Pattern) {
				Pattern p1 = (Pattern) value;
				Pattern p2 = (Pattern) other.value;
				return p1.flags() == p2.flags() && p1.pattern().equals(p2.pattern());
			} else {
				return false;
			}
		} else if (value instanceof byte[]) {
			if (other.value instanceof byte[]) {
				return Arrays.equals((byte[]) value, (byte[]) other.value);
			} else {
				return false;
			}
		} else {
			return Objects.equals(value, other.value);
		}
	}

	/**
	 * @see java.lang.Object#toString
	 */
	public String toString() {
		if (value == null) {
			return "null";
		} else {
			return value.toString();
		}
	}
}
