/*
 * Root object field of a document tree: it points docRoot at itself, names which top-level field
 * holds the id, and keeps that field first when fields are sorted.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Arrays;

import t3.utils.DBValueConverter;

public class Document extends ObjectField {
	private String idFieldName;
	/**
	 * Declared volatile so a true set by addField on one thread is seen by isPopulated on other
	 * threads.
	 */
	protected volatile boolean isPopulated = false;
	public int falsePositive = 0;
	public boolean isNew = false;
	
	public Document() {
		this("", "");
	}
	public Document(String name, String idFieldName) {
		super(name);
		this.idFieldName = idFieldName;
		this.docRoot = this;
		this.type = FieldType.DOCUMENT;
	}
	
	/**
	 * A document copied from a plain object has an empty id field name, so getIdField looks up the
	 * empty name.
	 */
	public Document(ObjectField copyFrom) {
		super(copyFrom);
		this.idFieldName = "";
	}

	public Document(Document copyFrom) {
		super(copyFrom);
		this.idFieldName = copyFrom.idFieldName;
		this.isPopulated = copyFrom.isPopulated;
		this.falsePositive = copyFrom.falsePositive;
		this.isNew = copyFrom.isNew;
	}
	
	public Field getIdField() {
		return getField(idFieldName);
	}
	
	public Object getIdValue() {
		// Null when no top-level field carries the id field name.
		Field id = getIdField();
		if (id == null)
			return null;
		return id.getValue();
	}
	
	public Object getRawIdValue(DBValueConverter dbValueConverter) {
		Field id = getIdField();
		if (id == null)
			return null;
		return id.getRawValue(dbValueConverter);
	}
	
	public String getIdFieldName() {
		return idFieldName;
	}
	
	@Override
	protected void sortFields() {
		ArrayList<Field> fields = (ArrayList<Field>) value;
		sortedFields = new Field[0];  // empty array
		sortedFields = fields.toArray(sortedFields);
		int lastIndex = fields.size();
		int startIndex = 0;
		// When the id field is at position 0, sorting starts at 1 so the id stays first; an empty
		// field list sorts an empty range.
		if (fields.size() != 0 && fields.get(0).name.equals(idFieldName)) { // Don't sort the id field
			startIndex = 1;
		}
		Arrays.sort(sortedFields, startIndex, lastIndex, sortComparator);
	}
	
	@Override
	public void addField(Field field) {
		isPopulated = true;
		super.addField(field);
	}

	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}

	public boolean isPopulated() {
		return isPopulated;
	}
	
	@Override
	public String getPathName() {
		return "";
	}
}
