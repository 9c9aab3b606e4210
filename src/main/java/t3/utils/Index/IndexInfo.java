/*
 * Holds the description of an index as two documents: docFields lists the indexed fields in order,
 * and docOptions holds only the options that are set. addIndexField stores each field with 1, -1
 * or a type name as its value. The option setters add, retype or remove a single entry in
 * docOptions, so an option that is unset or false is absent rather than stored. Text index weights
 * live in one nested object field inside docOptions; that field is created on the first addWeight
 * and dropped when its last entry is removed. The move and shuffle methods reorder fields in place
 * by casting the returned collections to ArrayList.
 */
package t3.utils.Index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Index structure stored internally in a document
 */
public class IndexInfo
{
	//Index types
	public static final String INDEX_TYPE_ASCENDING  = "ascending";
	public static final String INDEX_TYPE_DESCENDING = "descending";
	public static final String INDEX_TYPE_HASHED    = "hashed";
	public static final String INDEX_TYPE_TEXT = "text";
	public static final String INDEX_TYPE_2DSPHERE = "2dsphere";
	public static final String INDEX_TYPE_2D = "2d";
	public static final String INDEX_TYPE_GEOHAYSTACK = "geoHaystack";
	
	//Index options
	public static final String OPTION_NAME = "name";
	/**
	 * Option keys are used as field names inside docOptions; each setter below reads and writes
	 * the entry stored under its key.
	 */
	public static final String OPTION_UNIQUE = "unique";
	public static final String OPTION_SPARSE = "sparse";
	public static final String OPTION_DROP_DUPS = "dropDups";
	public static final String OPTION_TTL = "expireAfterSeconds";
	public static final String OPTION_BACKGROUND = "background";
	public static final String OPTION_DEF_LANG = "default_language";
	public static final String OPTION_LANG_OVERRIDE = "language_override";
	public static final String OPTION_TEXT_INDEX_VERSION = "textIndexVersion";
	public static final String OPTION_WEIGHTS = "weights";
	public static final String OPTION_2DMIN = "min";
	public static final String OPTION_2DMAX = "max";
	public static final String OPTION_2DBITS = "bits";
	public static final String OPTION_2DSPHERE_INDEX_VERSION = "2dsphereIndexVersion";
	public static final String OPTION_BUCKET_SIZE = "bucketSize";
	
	/**
	 * Each pair holds a short language code and its display name, ending with "none"; the cast
	 * from a raw Pair array is what needs the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	public static final Pair<String, String>[] TEXT_LANGUAGES =
		new Pair[]{
		new Pair<String, String>("da", "Danish"),
		new Pair<String, String>("nl", "Dutch"),
		new Pair<String, String>("en", "English"),
		new Pair<String, String>("fi", "Finnish"),
		new Pair<String, String>("fr", "French"),
		new Pair<String, String>("de", "German"),
		new Pair<String, String>("hu", "Hungarian"),
		new Pair<String, String>("it", "Italian"),
		new Pair<String, String>("nb", "Norwegian"),
		new Pair<String, String>("pt", "Portuguese"),
		new Pair<String, String>("ro", "Romanian"),
		new Pair<String, String>("ru", "Russian"),
		new Pair<String, String>("es", "Spanish"),
		new Pair<String, String>("sv", "Swedish"),
		new Pair<String, String>("tr", "Turkish"),
		new Pair<String, String>("none", "none"),
	};
	
	/**
	 * Field order here is the order of the index keys, which the move and shuffle methods change.
	 */
	private Document docFields = new Document();
	/**
	 * Holds only the options that are set; the setters remove entries instead of storing false,
	 * null or blank values.
	 */
	private Document docOptions = new Document();
	
	/**
	 * Document fields contains index fields as fields:
	 * - name of the index field as the field name
	 * - ascending (1), descending (-1) or the index type as the field value
	 */
	public Document getDocFields()
	{
		return docFields;
	}
	public void setDocFields(Document docFields)
	{
		this.docFields = docFields;
	}
	
	/**
	 * Document options contains options for the index:
	 * - all option names have standard values
	 */
	public Document getDocOptions()
	{
		return docOptions;
	}
	public void setDocOptions(Document docOptions)
	{
		this.docOptions = docOptions;
	}
	
	//Index fields
	
	public void addIndexField(String fieldName, String indexType)
	{
		// Ascending and descending become the integers 1 and -1; any other type, such as "text" or
		// "2dsphere", is stored as its string.
		Field indexField;
		if (indexType.equals(INDEX_TYPE_ASCENDING))
		{
			indexField = new Field(fieldName, FieldType.NUMBER_INT, new Integer(1));
		} else if (indexType.equals(INDEX_TYPE_DESCENDING))
		{
			indexField = new Field(fieldName, FieldType.NUMBER_INT, new Integer(-1));
		} else
		{
			indexField = new Field(fieldName, FieldType.STRING, indexType);
		}
		docFields.addField(indexField);
	}
	
	public boolean hasIndexField(String fieldName)
	{
		return docFields.hasField(fieldName);
	}
	
	public Collection<Field> getIndexFields()
	{
		return docFields.getFields();
	}
	
	/**
	 * Matches by reference, not by equals, so the caller must pass a Field taken from
	 * getIndexFields; a copy with the same name gives -1.
	 */
	public int getIndexFieldIndex(Field indexField)
	{
		int i = 0;
		for (Field keyField: docFields.getFields())
		{
			if (keyField == indexField)
			{
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Get index for a weight field
	 * 
	 * @param indexField
	 * @return
	 *		index from 0 if set. If weight field not in list then -1.
	 */
	public int getWeightFieldIndex(Field indexField)
	{
		// Also compares by reference against the entries of getWeights, which is an empty list
		// when no weights object exists, so the result is then -1.
		int i = 0;
		for (Field weightField: getWeights())
		{
			if (weightField == indexField)
			{
				return i;
			}
			i++;
		}
		return -1;
	}
	
	//Weights
	
	/**
	 * Add field to weights.
	 * 
	 * @param weightFieldName
	 *		weight field name
	 */
	public void addWeight(String weightFieldName)
	{
		// Ensures an ObjectField named by OPTION_WEIGHTS exists in docOptions before adding an
		// integer weight entry to it.
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		
		//Remove field of wrong type
		if ( ! (weightsField instanceof ObjectField) )
		{
			// A missing weights field also fails the instanceof test, so this branch runs with a
			// null field before a new object is created below.
			docOptions.removeField(weightsField);
			weightsField = null;
		}
		
		//Add weights field if not exist
		if (weightsField == null)
		{
			weightsField = new ObjectField(OPTION_WEIGHTS);
			docOptions.addField(weightsField);
		}
		
		//Check for existing weight in weight field name
		Object weight = 1;
		// The weight defaults to 1; if an entry of the same name already exists, its value is
		// carried into the newly added entry instead.
		for (Field weightField: ((ObjectField)weightsField).getFields())
		{
			if (weightField.getName().equals(weightFieldName))
			{
				weight = weightField.getValue();
				break;
			}
		}
		
		//Add weight
		((ObjectField)weightsField).addField(new Field(weightFieldName, FieldType.NUMBER_INT, weight));
	}
	
	/**
	 * Check whether weight field name is present
	 * 
	 * @param fieldName
	 * @return
	 *		true if the weights contain the field name
	 */
	public boolean hasWeightField(String fieldName)
	{
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		
		//Fields not present
		if ( ! (weightsField instanceof ObjectField) )
		{
			return false;
		}
		
		return ((ObjectField)weightsField).hasField(fieldName);
	}
	
	/**
	 * Remove a field from weights
	 * @param weightField
	 */
	public void removeWeight(Field weightField)
	{
		// Does nothing when weights are absent or not an object; otherwise removes the entry and
		// may drop the whole weights option.
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		
		//Fields not present. Nothing to remove.
		if ( ! (weightsField instanceof ObjectField) )
		{
			return;
		}
		
		//Remove field
		((ObjectField)weightsField).removeField(weightField);
		// Runs after each removal so an empty weights object never stays in the options.
		checkRemoveWeights((ObjectField)weightsField);
	}
	
	/**
	 * Remove a field from weights
	 * @param weightFieldName
	 */
	public void removeWeight(String weightFieldName)
	{
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		
		//Fields not present. Nothing to remove.
		if ( ! (weightsField instanceof ObjectField) )
		{
			return;
		}
		
		//Remove field
		((ObjectField)weightsField).removeField(weightFieldName);
		checkRemoveWeights((ObjectField)weightsField);
	}
	
	/**
	 * Keeps the rule that the weights option is either absent or holds at least one entry.
	 */
	private void checkRemoveWeights(ObjectField weightsField)
	{
		//Last field removed. Remove weights field
		if (weightsField.getFields().size() == 0)
		{
			docOptions.removeField(weightsField);
		}
	}
	
	public Collection<Field> getWeights()
	{
		// When no weights object exists a fresh empty list is returned, so adding to it does not
		// change the options.
		Field weights = docOptions.getField(OPTION_WEIGHTS);
		if (weights instanceof ObjectField)
		{
			return ((ObjectField)weights).getFields();
		}
		return new ArrayList<Field>();
	}
	
	
	public void moveIndexField(Field indexField, int direction)
	{
		//Get index
		int index = getIndexFieldIndex(indexField);
		if (index < 0)
		{
			return;
		}
		
		//Get new index (128 = arrow up, 1024 = arrow down)
		int targetIndex;
		// Only these two codes move a field: 128 lowers the position by one and 1024 raises it, so
		// from index 2 they give 1 and 3; any other value leaves the order unchanged.
		if (direction == 128)
		{
			targetIndex = index - 1;
		} else
		if (direction == 1024)
		{
			targetIndex = index + 1;
		} else
		{
			return;
		}
		
		//Swap entries
		Collection<Field> indexFields = getIndexFields();
		// The cast requires getFields to return an ArrayList; the swap edits that list in place.
		swapListEntries((ArrayList<Field>)indexFields, index, targetIndex);
	}
	
	public void moveWeightField(Field weightField, int direction)
	{
		//Get index
		int index = getWeightFieldIndex(weightField);
		if (index < 0)
		{
			return;
		}
		
		//Get new index (128 = arrow up, 1024 = arrow down)
		int targetIndex;
		if (direction == 128)
		{
			targetIndex = index - 1;
		} else
		if (direction == 1024)
		{
			targetIndex = index + 1;
		} else
		{
			return;
		}
		
		//Swap entries
		Collection<Field> indexFields = getWeights();
		// With no weights object, getWeightFieldIndex has already returned -1, so this cast is
		// only reached on an object's field list.
		swapListEntries((ArrayList<Field>)indexFields, index, targetIndex);
	}
	
	/**
	 * Swaps two entries of any list and is a no-op when either position falls outside it, so
	 * moving the first entry up or the last entry down changes nothing.
	 */
	private static <E> void swapListEntries(List<E> list, int sourceIndex, int targetIndex)
	{
		int minIndex;
		int maxIndex;
		// Ordering the two positions lets the same add and remove sequence work for a move in
		// either direction.
		if (sourceIndex < targetIndex)
		{
			minIndex = sourceIndex;
			maxIndex = targetIndex;
		} else
		{
			minIndex = targetIndex;
			maxIndex = sourceIndex;
		}
		
		//Protect negative
		if (minIndex < 0)
		{
			return;
		}
		
		//Protect overflow
		if (maxIndex >= list.size())
		{
			return;
		}
		
		//Swap
		E minEntry = list.get(minIndex);
		E maxEntry = list.get(maxIndex);
		// Trace for [A,B,C] with min 0 and max 2: add gives [C,A,B,C], removing index 3 gives
		// [C,A,B], removing index 1 gives [C,B], and the final add gives [C,B,A].
		list.add(minIndex, maxEntry); //Add will move the list up one
		list.remove(maxIndex+1);
		list.remove(minIndex+1);
		list.add(maxIndex, minEntry);
	}
	
	/**
	 * Moves the entry at sourceIndex so it lands just above the target field, or just below it
	 * when below is true; the target is found by reference, and an unknown target does nothing.
	 */
	public void shuffleIndexField(Field target, int sourceIndex, boolean below)
	{
		int targetIndex = -1;
		
		ArrayList<Field> indexFields = (ArrayList<Field>) getIndexFields();
		int sz = indexFields.size();
		
		for (int i = 0;i < sz;i++)
		{
			if (indexFields.get(i) == target)
			{
				targetIndex = i;
				break;
			}
		}
		
		if (targetIndex == -1)
		{
			return;
		}
		
		if (below)
		{
			targetIndex++;
		}
		
		// A sourceIndex outside the list makes ArrayList.get throw IndexOutOfBoundsException
		// before anything is changed.
		Field source = indexFields.get(sourceIndex);
		
		indexFields.add(targetIndex, source);
		
		// Inserting at or before the source pushes it one place down, so its index is bumped
		// before removal. For [A,B,C,D] with target A and source 3: add gives [D,A,B,C,D], the
		// index becomes 4, and removal leaves [D,A,B,C].
		if (sourceIndex > targetIndex)
		{
			sourceIndex++;
		}
		
		indexFields.remove(sourceIndex);
	}
	
	/**
	 * Remove field.
	 * 
	 * @param indexField
	 */
	public void removeFieldInfo(Object indexField)
	{
		// Arguments that are not a Field, including null, are ignored.
		if (indexField instanceof Field)
		{
			docFields.removeField((Field)indexField);
		}
	}
	
	//Index options
	
    public Object getName()
    {
    	// Returns the raw stored value, or whatever getFieldValue yields when the option is
    	// absent.
    	return docOptions.getFieldValue(OPTION_NAME);
    }
    public void setName(String name)
    {
		//Has no value, remove the field
		if ((name == null) || name.trim().isEmpty())
		{
			// Null, empty and whitespace-only names all remove the option; a non-blank name is
			// stored untrimmed.
			docOptions.removeField(OPTION_NAME);
			return;
		}
		
		// Reuses an existing entry and forces its type to STRING, in case it was stored with
		// another type.
		Field nameField = docOptions.getField(OPTION_NAME);
		if (nameField == null)
		{
			nameField = new Field(OPTION_NAME, FieldType.STRING);
			docOptions.addField(nameField);
		}
    	nameField.setType(FieldType.STRING);
    	nameField.setValue(name);
    }
    
    public Object getUnique()
    {
    	return docOptions.getFieldValue(OPTION_UNIQUE);
    }
    public void setUnique(Boolean isUnique)
    {
    	// Absence of the entry stands for false, so only true is ever stored.
    	Field field = docOptions.getField(OPTION_UNIQUE);
		
		//Set to false, by removing the field
		if ((isUnique == null) || (isUnique.booleanValue() == false))
		{
			// The entry may be null here when the option was never set; the call then removes
			// nothing of note.
			docOptions.removeField(field);
			return;
		}
		
		//Set to true, by adding the field
		if (field == null)
		{
			docOptions.addField(new Field(OPTION_UNIQUE, FieldType.BOOLEAN, (Object)isUnique));
		} else
		{
	    	//Set value
	    	field.setType(FieldType.BOOLEAN);
	    	field.setValue((Object)isUnique);
		}
    }

    public Object getSparse()
    {
    	return docOptions.getFieldValue(OPTION_SPARSE);
    }
    public void setSparse(Boolean isSparse)
    {
    	Field field = docOptions.getField(OPTION_SPARSE);
		
		//Set to false, by removing the field
		if ((isSparse == null) || (isSparse.booleanValue() == false))
		{
			docOptions.removeField(field);
			return;
		}
		
		//Set to true, by adding the field
		if (field == null)
		{
			docOptions.addField(new Field(OPTION_SPARSE, FieldType.BOOLEAN, (Object)isSparse));
		} else
		{
	    	//Set value
	    	field.setType(FieldType.BOOLEAN);
	    	field.setValue((Object)isSparse);
		}
    }
    
	public Object getDropDuplicates()
	{
		return docOptions.getFieldValue(OPTION_DROP_DUPS);
	}
	public void setDropDuplicates(Boolean isDropDuplicates)
	{
    	Field field = docOptions.getField(OPTION_DROP_DUPS);
		
		//Set to false, by removing the field
		if ((isDropDuplicates == null) || (isDropDuplicates.booleanValue() == false))
		{
			docOptions.removeField(field);
			return;
		}
		
		//Set to true, by adding the field
		if (field == null)
		{
			docOptions.addField(new Field(OPTION_DROP_DUPS, FieldType.BOOLEAN, (Object)isDropDuplicates));
		} else
		{
	    	//Set value
	    	field.setType(FieldType.BOOLEAN);
	    	field.setValue((Object)isDropDuplicates);
		}
	}
	
	public Object getTTL()
	{
		return docOptions.getFieldValue(OPTION_TTL);
	}
	public void setTTL(Integer ttl)
	{
    	Field field = docOptions.getField(OPTION_TTL);
		// Only null removes the option; zero and negative values are stored as given.
		if (ttl == null)
    	{
    		docOptions.removeField(field);
    	} else
    	if (field == null)
    	{
    		docOptions.addField(new Field(OPTION_TTL, FieldType.NUMBER_INT, (Object)ttl));
    	} else
    	{
	    	//Set value
	    	field.setType(FieldType.NUMBER_INT);
	    	field.setValue((Object)ttl);
    	}
	}
    
	public Object getBuildInBackground()
	{
		return docOptions.getFieldValue(OPTION_BACKGROUND);
	}
	public void setBuildInBackground(Boolean isBuildInBackground)
	{
    	Field field = docOptions.getField(OPTION_BACKGROUND);
    	
		//Set to false, by removing the field
		if ((isBuildInBackground == null) || (isBuildInBackground.booleanValue() == false))
		{
			docOptions.removeField(field);
			return;
		}
		
		//Set to true, by adding the field
		if (field == null)
		{
			docOptions.addField(new Field(OPTION_BACKGROUND, FieldType.BOOLEAN, (Object)isBuildInBackground));
		} else
		{
	    	//Set value
	    	field.setType(FieldType.BOOLEAN);
	    	field.setValue((Object)isBuildInBackground);
		}
	}
	
	public Object getDefaultLanguage()
	{
		return docOptions.getFieldValue(OPTION_DEF_LANG);
	}
	public void setDefaultLanguage(String defaultLanguage)
	{
    	Field field = docOptions.getField(OPTION_DEF_LANG);
    	
		//Has no value
    	if ((defaultLanguage == null) || (defaultLanguage.trim().isEmpty()))
    	{
    		// A blank language removes the option rather than storing an empty string.
    		docOptions.removeField(field);
    	} else
    	if (field == null)
    	{
    		docOptions.addField(new Field(OPTION_DEF_LANG, FieldType.STRING, (Object)defaultLanguage));
    	} else
    	{
	    	//Set value
	    	field.setType(FieldType.STRING);
	    	field.setValue((Object)defaultLanguage);
    	}
	}
	
	public Object getLanguageOverride()
	{
		return docOptions.getFieldValue(OPTION_LANG_OVERRIDE);
	}
	public void setLanguageOverride(String languageOverride)
	{
    	Field field = docOptions.getField(OPTION_LANG_OVERRIDE);
    	
    	
		//Has no value
    	if ((languageOverride == null) || (languageOverride.trim().isEmpty()))
    	{
    		docOptions.removeField(field);
    	} else
    	if (field == null)
    	{
    		docOptions.addField(new Field(OPTION_LANG_OVERRIDE, FieldType.STRING, (Object)languageOverride));
    	} else
    	{
	    	//Set value
	    	field.setType(FieldType.STRING);
	    	field.setValue((Object)languageOverride);
    	}
	}
	
	public Object getTextIndexVersion()
	{
		return docOptions.getFieldValue(OPTION_TEXT_INDEX_VERSION);
	}
	public void setTextIndexVersion(Integer indexVersion)
	{
    	Field field = docOptions.getField(OPTION_TEXT_INDEX_VERSION);
    	
		//Has no value
		if (indexVersion == null)
		{
    		docOptions.removeField(field);
		} else
		if (field == null)
		{
    		docOptions.addField(new Field(OPTION_TEXT_INDEX_VERSION, FieldType.NUMBER_INT, (Object)indexVersion));
		} else
		{
	    	//Set value
	    	field.setType(FieldType.NUMBER_INT);
	    	field.setValue((Object)indexVersion);
		}
	}
	
	public Object get2dMin()
	{
		return docOptions.getFieldValue(OPTION_2DMIN);
	}
	/**
	 * A new entry is always typed NUMBER. An existing entry gets NUMBER only when the value is a
	 * Double; any other class, such as an Integer, is marked UNKNOWN.
	 */
	public void set2dMin(Object min)
	{
    	Field field = docOptions.getField(OPTION_2DMIN);
    	
		//Has no value
		if (min == null)
		{
    		docOptions.removeField(field);
		} else
		if (field == null)
		{
    		docOptions.addField(new Field(OPTION_2DMIN, FieldType.NUMBER, min));
		} else
		if (min instanceof Double)
		{
	    	//Set value
	    	field.setType(FieldType.NUMBER);
	    	field.setValue(min);
		} else
		{
	    	//Set value
	    	field.setType(FieldType.UNKNOWN);
	    	field.setValue(min);
		}
	}
	
	public Object get2dMax()
	{
		return docOptions.getFieldValue(OPTION_2DMAX);
	}
	public void set2dMax(Object max)
	{
    	Field field = docOptions.getField(OPTION_2DMAX);
    	
		//Has no value
		if (max == null)
		{
    		docOptions.removeField(field);
		} else
		if (field == null)
		{
    		docOptions.addField(new Field(OPTION_2DMAX, FieldType.NUMBER, max));
		} else
		if (max instanceof Double)
		{
	    	//Set value
	    	field.setType(FieldType.NUMBER);
	    	field.setValue(max);
		} else
		{
	    	//Set value
	    	field.setType(FieldType.UNKNOWN);
	    	field.setValue(max);
		}
	}
	
	public Object get2dBits()
	{
		return docOptions.getFieldValue(OPTION_2DBITS);
	}
	/**
	 * Follows the same pattern with NUMBER_INT: a new entry takes that type whatever the value's
	 * class, and an existing one keeps it only for an Integer.
	 */
	public void set2dBits(Object bits)
	{
    	Field field = docOptions.getField(OPTION_2DBITS);
    	
		//Has no value
		if (bits == null)
		{
    		docOptions.removeField(field);
		} else
		if (field == null)
		{
    		docOptions.addField(new Field(OPTION_2DBITS, FieldType.NUMBER_INT, bits));
		} else
		if (bits instanceof Integer)
		{
	    	//Set value
	    	field.setType(FieldType.NUMBER_INT);
	    	field.setValue(bits);
		} else
		{
	    	//Set value
	    	field.setType(FieldType.UNKNOWN);
	    	field.setValue(bits);
		}
	}
	
	public Object get2dsphereIndexVersion()
	{
		return docOptions.getFieldValue(OPTION_2DSPHERE_INDEX_VERSION);
	}
	public void set2dsphereIndexVersion(Integer indexVersion)
	{
    	Field field = docOptions.getField(OPTION_2DSPHERE_INDEX_VERSION);
    	
		//Has no value
		if (indexVersion == null)
		{
    		docOptions.removeField(field);
		} else
		if (field == null)
		{
    		docOptions.addField(new Field(OPTION_2DSPHERE_INDEX_VERSION, FieldType.NUMBER_INT, (Object)indexVersion));
		} else
		{
	    	//Set value
	    	field.setType(FieldType.NUMBER_INT);
	    	field.setValue((Object)indexVersion);
		}
	}
	
	public Object getBucketSize()
	{
		return docOptions.getFieldValue(OPTION_BUCKET_SIZE);
	}
	/**
	 * Same pattern as set2dBits: an existing entry stays NUMBER_INT only for an Integer value,
	 * otherwise it becomes UNKNOWN.
	 */
	public void setBucketSize(Object bucketSize)
	{
    	Field field = docOptions.getField(OPTION_BUCKET_SIZE);
    	
		//Has no value
		if (bucketSize == null)
		{
    		docOptions.removeField(field);
		} else
		if (field == null)
		{
    		docOptions.addField(new Field(OPTION_BUCKET_SIZE, FieldType.NUMBER_INT, bucketSize));
		} else
		if (bucketSize instanceof Integer)
		{
	    	//Set value
	    	field.setType(FieldType.NUMBER_INT);
	    	field.setValue(bucketSize);
		} else
		{
	    	//Set value
	    	field.setType(FieldType.UNKNOWN);
	    	field.setValue(bucketSize);
		}
	}
	
	
}
