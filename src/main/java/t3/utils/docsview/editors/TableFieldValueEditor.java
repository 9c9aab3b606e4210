/*
 * Connects one table column to a value inside each row's document. The row element is a Field;
 * fieldPath and pathOffset lead from it to a parent field, and fieldName picks a child of that
 * parent, or the parent itself when the name is empty. Each EditingSupport hook resolves that
 * target through getField. When the target is missing or of NULL type, it falls back to the column
 * type that DocsTableView reports; otherwise it uses the field's own type. DBValueConverter
 * decides editability and defaults, CellEditorProvider supplies the editor widget, and writes go
 * back through DocsTableView, which adds a missing field or updates an existing one.
 */
package t3.utils.docsview.editors;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTableView;
import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;
import t3.utils.document.ArrayField;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class TableFieldValueEditor extends EditingSupport {
	
	protected final DocsTableView docsView;
	protected final TableViewer viewer;
	protected final DBValueConverter typeConverter;
	protected final CellEditorProvider cellEditorProvider;
	
	protected final List<Field> fieldPath;
	protected final String fieldName;
	protected final int pathOffset;
	
	public TableFieldValueEditor(DocsTableView docsView, DBValueConverter typeConverter, CellEditorProvider cellEditorProvider, String fieldName, List<Field> fieldPath, int pathOffset) {
		super(docsView.getTableViewer());
		this.docsView = docsView;
		this.viewer = docsView.getTableViewer();
		this.typeConverter = typeConverter;
		this.cellEditorProvider = cellEditorProvider;
		this.fieldName = fieldName;
		this.fieldPath = fieldPath;
		this.pathOffset = pathOffset;
	}
	
	private Field getField(Field root, String fieldName) {
		Field field = null;
		// The parent is resolved from the row's own field on each call, so a row missing a step on
		// the path yields null and every hook falls back or refuses.
		Field parent = root.getFieldWithPath(fieldPath, pathOffset);
		
		if (parent == null) {
		    return null;
		} 
		
		// An empty name makes the column edit the path target itself instead of one of its
		// children.
		if (fieldName.isEmpty()) {
		    field = parent;
		} else if (parent instanceof ObjectField) {
		    field = ((ObjectField)parent).getField(fieldName);
		} else if (parent instanceof ArrayField) {
		    field = ((ArrayField)parent).getElement(fieldName);
		}
		
		// Stays null when the parent is neither an object nor an array field.
		return field;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (element != null && element instanceof Field) {
            final Field field = getField((Field)element, fieldName);
            FieldType type;
            String checkName;
            
			// A missing or NULL-typed cell takes its type from the column, so an empty cell can
			// still be edited as the column's type; with no column type there is nothing to edit.
			if (field == null || field.getType() == FieldType.NULL) {
			    type = docsView.getColumnType(fieldName);
			    checkName = fieldName;
			    if (type == null) {
			        return null;
			    } 
			} else {
			    type = field.getType();
			    // Existing fields are checked by their path name, whereas the column fallback uses
			    // the plain column name.
			    checkName = field.getPathName();
			}
			
            //no need for an editor for non-editable fields
            if (!typeConverter.isEditable(checkName, type)) {
                return null;
            }
            
		    return cellEditorProvider.createCellEditor(type, viewer.getTable());
		} else {
			return null;
		}
	}

	@Override
	protected boolean canEdit(Object element) {
	    if (element != null && element instanceof Field) {
	        final Field field = getField((Field)element, fieldName);
	        
	        if (field == null || field.getType() == FieldType.NULL) {
	            FieldType colType = docsView.getColumnType(fieldName);
                if (colType == null) {
                    return false;
                }
                return typeConverter.isEditable(fieldName, colType);
	        }
	        
	        // This check passes field.getName(), while getCellEditor and setValue pass
	        // getPathName() for the same field.
	        return typeConverter.isEditable(field.getName(), field.getType());
	    }
	    
	    return false;
	}

	@Override
	protected Object getValue(Object element) {
		if (element != null && element instanceof Field) {
		    final Field field = getField((Field)element, fieldName);
		    
		    if (field == null || field.getType() == FieldType.NULL) {
                FieldType colType = docsView.getColumnType(fieldName);
                if (colType == null) {
                    return "";
                }
                //use a default value
                return typeConverter.defaultFieldValue(colType); 
            } else {
                Object value = field.getValue();
                if (null == value) {
                    return typeConverter.defaultFieldValue(field.getType()); 
                } else {
                    return value;
                }
            }
		    
		} else {
			return "";
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
	    if (element != null && element instanceof Field) {	       
	        final Field field = getField((Field)element, fieldName);
	        FieldType fieldType;
	        
	        if (field == null || field.getType() == FieldType.NULL) {
	            // With an empty column name the column fallback is skipped: a missing target then
	            // changes nothing, and a NULL-typed target is updated below with its own type.
	            if(!fieldName.isEmpty()) {
	                final FieldType colType = docsView.getColumnType(fieldName);
	                if (colType == null) {
	                    return;
	                }
	                
	                //no setter for non-editable fields
	                if (!typeConverter.isEditable(fieldName, colType)) {
	                    return;
	                }
	                
	                if (field == null) { //empty column
                        // A missing field is created under the same path and name that getField
                        // used to look it up.
                        docsView.addFieldValue((Field)element, fieldPath, pathOffset, fieldName, colType, value);
	                } else {
	                    // An existing NULL field is overwritten with the column type instead of
	                    // keeping NULL.
	                    docsView.updateFieldValue(field, colType, value);
	                }
	                return;
	            }
            }
	        if (field != null) {
                fieldType = field.getType();
            
                //no setter for non-editable fields
                if (!typeConverter.isEditable(field.getPathName(), fieldType)) {
                    return;
                }
                
                // The stored type is recomputed from the new value via changeFieldType before the
                // update, rather than kept as the old field type.
                fieldType = EditorLogicNumberIntLong.changeFieldType(value, fieldType);
                docsView.updateFieldValue(field, fieldType, value);
	        }
	    }
	}
}
