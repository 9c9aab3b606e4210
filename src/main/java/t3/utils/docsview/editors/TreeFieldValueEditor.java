package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTreeView;
import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;
import t3.utils.document.ArrayField;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * An editor which allows the user to edit a tree item in-line.
 * 
 */
public class TreeFieldValueEditor extends EditingSupport {

	/** The DocsTreeView instance so we can interrogate the overall document structure to obtain
	 * information such as type frequency counts. 
	 */
	protected final DocsTreeView docsTreeView;
	
	/** The TreeViewer */
	protected final TreeViewer viewer;
	
	/** Type to string conversion */
	protected final DBValueConverter valueConverter;
	
	/** Cell editor provider */
	protected final CellEditorProvider cellEditorProvider;
	
	/** The type of the attribute being edited. */
	protected FieldType editorType = null;
	
	/**
	 * Creates the in-line editor for the tree viewer of the supplied docs tree view.
	 * 
	 * @param docsTreeView the view holding the tree viewer and the documents
	 * @param valueConverter the type to string conversion
	 * @param cellEditorProvider the provider of the cell editors
	 */
	public TreeFieldValueEditor(DocsTreeView docsTreeView, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(docsTreeView.getTreeViewer());
		this.docsTreeView = docsTreeView;
		this.viewer = docsTreeView.getTreeViewer();
		this.valueConverter = valueConverter;
		this.cellEditorProvider = cellEditorProvider;
	}
	
	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.EditingSupport#getCellEditor(java.lang.Object)
	protected CellEditor getCellEditor(final Object element) {
		// Returning null tells the viewer there is no editor for this element.
		if (element instanceof Field == false){
			return null;
		}
		
		Field f = (Field)element;
		
		// A NULL field has no type of its own, so the editor borrows the type used most often at
		// this path across the documents; editorType is remembered so getValue and setValue treat
		// the value the same way.
		if (f.getType() == FieldType.NULL){
			//calculate the most used type for this field 
			FieldType frequentType = docsTreeView.getDocsContainer().getMostUsedType(f.getPathName());
			// Editability is checked against the path name here but against the plain name in the
			// other branch and in canEdit.
			if (!valueConverter.isEditable(f.getPathName(), frequentType)){
				//not editable, fall back to a string editor
				frequentType = FieldType.STRING;
			}
			editorType = frequentType;
			return cellEditorProvider.createCellEditor(frequentType, viewer.getTree()); 
		}else{
			if (!valueConverter.isEditable(f.getName(), f.getType())){
				return null;
			}
			
			editorType = f.getType();
			return cellEditorProvider.createCellEditor(f.getType(), viewer.getTree());
		}
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.EditingSupport#canEdit(java.lang.Object)
	protected boolean canEdit(final Object element) {
		// Objects and arrays are edited through their children, never in-line.
		if (element instanceof ObjectField){
			return false;
		}else if (element instanceof ArrayField){
			return false;
		}else if (element instanceof Field){
			Field f = (Field) element;
			if (f.isPadding()){
				return false;
			}
			
			// NULL fields are always editable because getCellEditor falls back to a string editor
			// when the most used type is not editable.
			if (f.getType() == FieldType.NULL){
				return true;
			}else{
				return valueConverter.isEditable(f.getName(), f.getType());	
			}
		}else{
			return false;
		}
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.EditingSupport#getValue(java.lang.Object)
	protected Object getValue(Object element) {
		if (element instanceof Field == false){
			return "";
		}
		Field fieldElement = (Field) element;

		Object value = fieldElement.getValue();
		
		// A null value is shown as the default for editorType, which getCellEditor set just
		// before; if it runs first, the default is taken for whatever type the previous edit left
		// behind.
		if (value == null || fieldElement.getType() == FieldType.NULL){
			Object defaultValue = valueConverter.defaultFieldValue(editorType);
			return defaultValue;
		}else {
			// a known value
			return value;
		}
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.EditingSupport#setValue(java.lang.Object, java.lang.Object)
	protected void setValue(Object element, Object value) {
		if (element instanceof Field == false){
			return;
		}
		Field field = (Field) element;
		FieldType fieldType = field.getType();

		// A NULL field is rewritten with the type chosen by the editor, so setting a value also
		// gives the field a real type.
		if (fieldType == FieldType.NULL){
			docsTreeView.updateFieldValue(field, editorType, value);
		}else{
			if (!valueConverter.isEditable(field.getName(), fieldType)){
				return;
			}
			
			//may need to convert number fields, e.g. we may have chosen a NUMBER_INT on a double value
			fieldType = EditorLogicNumberIntLong.changeFieldType(value, fieldType);
			
			// Example: an int field edited to "1.5" arrives as a Double and is stored as NUMBER.
			docsTreeView.updateFieldValue(field, fieldType, value);
		}			
	}
}
