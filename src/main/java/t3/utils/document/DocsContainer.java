/*
 * Keeps a named, ordered list of documents with a visibility flag. It offers lookups by position,
 * identity and id value, and counts which field type occurs most often at a given path across the
 * documents.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import t3.utils.DBValueConverter;

public class DocsContainer {
	protected List<Document> documents = new ArrayList<Document>();
	protected String name;
	protected boolean isVisible = false;

	public DocsContainer(String name) {
		this.name = name;
		documents = new ArrayList<Document>();
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}

	public void addDocument(Document document) {
		documents.add(document);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int size() {
		return documents.size();
	}

	public Document getFirst() {
		if (documents.size() == 0)
			return null;
		return documents.get(0);
	}

	/**
	 * Compares by identity, so an equal but distinct document gives -1.
	 */
	public int getDocumentIndex(Document doc) {
		int sz = documents.size();
		for (int i = 0; i < sz; ++i) {
			if (documents.get(i) == doc)
				return i;
		}

		return -1;
	}

	/**
	 * The index must lie within the list, as List.set requires.
	 */
	public void replaceDocument(int index, Document newDoc) {
		documents.set(index, newDoc);
	}

	public Document getDocument(int index) {
		// Returns null for an index past the end of the list.
		if (index >= documents.size())
			return null;
		return documents.get(index);
	}

	@Deprecated
	public Document getDocumentById(Object id) {
		if (id == null)
			return null;
		int sz = documents.size();
		for (int i = 0; i < sz; ++i) {
			Document doc = documents.get(i);
			if (id.equals(doc.getIdValue()))
				return doc;
		}

		return null;
	}

	/**
	 * Linear scan returning the first document whose id field, converted with dbValueConverter,
	 * equals rawId; gives null when rawId is null or nothing matches.
	 */
	public Document getDocumentByRawId(Object rawId, DBValueConverter dbValueConverter) {
		if (rawId == null)
			return null;
		int sz = documents.size();
		for (int i = 0; i < sz; ++i) {
			Document doc = documents.get(i);
			if (rawId.equals(doc.getRawIdValue(dbValueConverter)))
				return doc;
		}

		return null;
	}

	public boolean removeDocument(Document doc) {
		return documents.remove(doc);
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public Object[] toArray() {
		return documents.toArray();
	}

	/**
	 * Counts field types at fieldPathName over all documents and skips documents lacking the
	 * field. STRING starts as leader with count 0, and another type takes the lead only when its
	 * count becomes strictly greater, so ties keep the earlier leader. Types INT, STRING, INT make
	 * INT lead at 1, STRING stays behind at 1, then INT reaches 2 and is returned; with no matches
	 * the result is STRING.
	 */
	public FieldType getMostUsedType(String fieldPathName) {
		HashMap<FieldType, Integer> typeCounter = new HashMap<FieldType, Integer>();
		typeCounter.put(FieldType.STRING, 0); // String is most used by default
		FieldType mostUsed = FieldType.STRING;
		for (Document doc : documents) {
			Field field = doc.getFieldWithPathName(fieldPathName);
			if (field != null) {
				Integer count = typeCounter.get(field.getType());
				// The first sighting of a type stores 1, so counts match the number of occurrences;
				// a seeded STRING also counts its first sighting as 1.
				if (count == null)
					count = new Integer(1);
				else
					count++;
				typeCounter.put(field.getType(), count);
				if (count.intValue() > typeCounter.get(mostUsed).intValue())
					mostUsed = field.getType();
			}
		}
		
		return mostUsed;
	}
}
