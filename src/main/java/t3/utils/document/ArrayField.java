/*
 * Holds an ordered list of child fields in value, where each element's name is its position as a
 * decimal string, and lookups by name, by index string and by position all rely on that.
 * addElement and replaceElement link the element to this array through parent, parentArray and
 * docRoot, and record its type in elementTypes for hasElementOfType. Removals shift later elements
 * down without renaming them; renumerateElements brings names back in line with positions.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ArrayField extends ContainerField {
	/**
	 * Holds the types of added or replacing elements; removals leave it unchanged.
	 */
	private final Set<FieldType> elementTypes = EnumSet.noneOf(FieldType.class);

	public ArrayField(String name) {
		super(name, FieldType.ARRAY);
		value = new ArrayList<Field>();
	}
	
	/**
	 * Creates an array filled with {@code size} placeholder object elements,
	 * numbered from 0.
	 * @param name
	 * @param size
	 */
	public ArrayField(String name, int size) {
		super(name, FieldType.ARRAY);
		value = new ArrayList<Field>(size);
		// addElement already names each placeholder with its index, so size 3 gives "0", "1", "2";
		// the renumbering pass below then sets the same names through setName.
		for (int i = 0; i < size; ++i)
			addElement(new ObjectField("placeholder"));
		renumerateElements();
	}

	public void addElement(Field element) {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		element.parent = this;
		element.docRoot = docRoot;
		element.parentArray = this;
		// The name is the position the element is about to take, read before the add: an array
		// holding 2 elements names the new one "2".
		element.name = String.valueOf(elements.size());
		elements.add(element);
		elementTypes.add(element.getType());
	}

	public boolean replaceElement(Field oldElement, Field newElement) {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		int index = 0;
		try {
			// The old element's name must be its numeric index, and a non-numeric name returns
			// false with nothing changed; the index must also lie inside the list, as
			// ArrayList.set requires.
			index = Integer.parseInt(oldElement.getName());
		} catch (NumberFormatException ex) {
			return false;
		}
		
		elements.set(index, newElement);
		
		newElement.parent = this;
		newElement.docRoot = docRoot;
		newElement.parentArray = this;
		newElement.name = String.valueOf(index);
		elementTypes.add(newElement.getType());
		return true;
	}

	public boolean replaceElement(String sIndex, Field newElement) {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		int index = 0;
		try {
			index = Integer.parseInt(sIndex);
		} catch (NumberFormatException ex) {
			return false;
		}
		
		elements.set(index, newElement);
		
		newElement.parent = this;
		newElement.docRoot = docRoot;
		newElement.parentArray = this;
		newElement.name = String.valueOf(index);
		elementTypes.add(newElement.getType());
		return true;
	}
	
	@Override
	public Collection<Field> getFields() {
		return (Collection<Field>)value;
	}
	
	@Override
	public Field getField(String fieldName) {
		List<Field> children = (List<Field>) value;
		// Element names are indices, so getField("1") returns the second element.
		for (Field field : children)
			if (field.name.equals(fieldName))
				return field;
		return null;
	}
	
	public List<Field> getElements() {
		return (ArrayList<Field>) value;
	}
	
	public Field getElement(int index) {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		if (index >= elements.size())
			return null;
		return elements.get(index);
	}
	
	public Field getElement(String index) {
		int i = 0;
		try {
			i = Integer.parseInt(index);
		} catch (NumberFormatException ex) {
			return null;
		}
		return getElement(i);
	}
	
	/**
	 * Checks if this array has any element of specified type.
	 *  
	 * @param type
	 * @return true if array has an element of specified type
	 */
	public boolean hasElementOfType(FieldType type) {
		return elementTypes.contains(type);
	}
	
	public Field getFirstElement() {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		if (elements.size() == 0)
			return null;
		return elements.get(0);
	}
	
	public Field getLastElement() {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		if (elements.size() == 0)
			return null;
		return elements.get(elements.size() - 1);
	}
	
	/**
	 * The remove methods return null on an empty list or an out-of-range index, and leave the
	 * names of the remaining elements as they were.
	 */
	public Field removeFirstElement() {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		if (elements.size() == 0)
			return null;
		return elements.remove(0);		
	}
	
	public Field removeLastElement() {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		if (elements.size() == 0)
			return null;
		return elements.remove(elements.size() - 1);		
	}
	
	public Field removeElement(int index) {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		if (index < 0 || index >= elements.size())
			return null;
		return elements.remove(index);
	}
	
	public int getIndex(Field element) {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		// Matches by identity, not equals, so an equal but distinct field gives -1.
		for (int i = 0; i < elements.size(); ++i)
			if (elements.get(i) == element)
				return i;
		return -1;
	}
	
	@Override
	public boolean hasChildren() {
		return ((ArrayList<Field>) value).size() > 0;
	}
	
	@Override
	public int getNumChildren() {
		return ((ArrayList<Field>) value).size();
	}
	
	public void renumerateElements() {
		ArrayList<Field> elements = (ArrayList<Field>) value;
		int sz = elements.size();
		for (int i = 0; i < sz; ++i)
			elements.get(i).setName(String.valueOf(i));
	}
	
	@Override
	public void addPadding(Field padding) {
		addElement(padding);
	}
	
	@Override
	public void setSyncTypeForAll(SyncType syncType) {
		super.setSyncTypeForAll(syncType);
		for (Field field : (List<Field>) value)
			field.setSyncTypeForAll(syncType);
	}
	
	@Override
	public String toString() {
		List<Field> fields = (List<Field>) value;
		int numNonPaddingFields = 0;
		// Null elements are counted along with non-padding ones, so three elements with one
		// padding give "[ 2 elements ]".
		for (Field field : fields) {
			if (field == null || !field.isPadding())
				++numNonPaddingFields;
		}
		return "[ " + numNonPaddingFields + " elements ]";
	}
	
	public boolean hasAllObjectElements() {
		// True only when at least one element is non-null and every non-null element is an OBJECT;
		// an empty or all-null array gives false.
		boolean allNull = true;
		for (Field element : getElements()) {
			if (element == null) continue;
			if (element.getType() != FieldType.OBJECT)
				return false;
			allNull = false;
		}
		return !allNull;
	}
}
