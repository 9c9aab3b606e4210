/*
 * Reads CSV text from a Reader and turns each record into a Document, handing each one to
 * processDocument, which subclasses override. init marks the buffered reader and tries Commons CSV
 * parsing plus header building. If that throws IOException, it rewinds and switches to line mode,
 * where parseError stays true and every line becomes a one-field document. Dotted header names
 * become nested objects. Dotted prefixes whose next segments are the consecutive integers from 0
 * become arrays; findArrays detects these and keeps them in arrayOrdPos. Records consumed while
 * building headers wait in cachedRecords and are delivered before the parser's remaining records
 * by run, getNRowsOrLess and readNDocuments.
 */
package t3.utils.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.math3.util.Pair;
import org.bson.types.ObjectId;
import org.joda.time.DateTime;

import t3.utils.StringHelpers;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParser;

public class DocumentImporterFromCSVBuffer {

    /**
     * Shared options object: the setters below write into it, and init writes parseError and
     * csvHeaders back into it, so any holder of the same CsvOptions sees those changes. Its
     * parseError flag picks CSV mode or line mode in every read method.
     */
    protected final CsvOptions csvOptions;

    /**
     * Created by initWithCSVParser and iterated by run, getNRowsOrLess and readNDocuments, so init
     * must be called before any of them.
     */
    private CSVParser parser;
    protected CSVFormat format;

    /**
     * Wrapped in a BufferedReader so init can mark and reset it; line mode reads lines from it
     * directly.
     */
    protected BufferedReader in;

    /** How much of the input init can read again in line mode after the CSV parser gave up. */
    private static final int REREAD_LIMIT = 1 << 20;

    /**
     * Number of columns parseRecord visits. It comes from the header map size, the first record's
     * size, setHeaders, or 1 in line mode.
     */
    private int colsNumber;
    /**
     * Column names indexed by column position, already passed through trimField; in line mode this
     * holds a single entry.
     */
    private ArrayList<String> headers = null;
    /**
     * Records the parser delivered during header detection (the first record when noHeader is
     * set); they must be processed before the parser's remaining records. Every init clears them.
     */
    private ArrayList<CSVRecord> cachedRecords = new ArrayList<>();
    /**
     * Character position reported by getOffset for the document most recently handed to
     * processDocument.
     */
    private long offset;

    /**
     * Map from array prefix to position map (index to column position)
     */
    private Map<String, Map<Integer, Integer>> arrayOrdPos;

    /**
     * When true, dotted headers with numeric segments are built as plain nested objects, and
     * cleanArrays is skipped.
     */
    public void setNoArrays(boolean noArrays) {
        this.csvOptions.noArrays = noArrays;
    }

    /**
     * Affects updateDocument only: a dotted key such as "a.b" is stored flat as "a_b". Array
     * columns still go through updateDocumentWithArray unless noArrays is set.
     */
    public void setNoNestedFields(boolean noNestedFields) {
        this.csvOptions.noNestedFields = noNestedFields;
    }

    /**
     * Replaces both the names and colsNumber but does not recompute arrayOrdPos; a later init
     * overwrites both again.
     */
    public void setHeaders(ArrayList<String> headers) {
        this.headers = headers;
        this.colsNumber = headers.size();
    }

    public ArrayList<String> getHeaders() {
        return headers;
    }

    /**
     * Types are indexed by column position, like headers; once set, each value is converted with
     * convert2Type.
     */
    public void setFieldTypes(FieldType[] fieldTypes) {
        this.csvOptions.fieldTypes = fieldTypes;
    }

    /**
     * Columns whose entry is true are left out by parseRecord; the array needs at least colsNumber
     * entries.
     */
    public void setSkipFields(Boolean[] skipFields) {
        this.csvOptions.skipFields = skipFields;
    }

    /**
     * True routes run, readNDocuments and getNRowsOrLess to line-by-line reading.
     */
    public void setParseError(boolean parseError) {
        this.csvOptions.parseError = parseError;
    }

    public DocumentImporterFromCSVBuffer(Reader in) {
        this(in, new CsvOptions());
    }

    /**
     * True after init fell back to line mode, and also while initWithCSVParser is still running.
     */
    public boolean isParseError() {
        return this.csvOptions.parseError;
    }

    public DocumentImporterFromCSVBuffer(Reader in, CsvOptions options) {
        this.in = new BufferedReader(in);
        this.csvOptions = options;
    }

    /**
     * parseError is set true first so that, if any later step throws, the flag is already in the
     * state that line mode needs; it is cleared only after headers are built.
     */
    protected void initWithCSVParser() throws IOException {
        this.csvOptions.parseError = true;
        this.cachedRecords.clear();
        this.format = CSVFormat.DEFAULT.withDelimiter(csvOptions.delimiter).withQuote(csvOptions.encapsulator);
        // A backslash escape lets delimiters and quotes appear literally in unquoted values.
        if (this.csvOptions.isEscapeControlChars) {
            this.format = this.format.withEscape('\\');
        }
        // withHeader() makes Commons CSV consume the first record as the header map.
        if (!csvOptions.noHeader) {
            this.format = this.format.withHeader();
        }
        // With a header format, constructing the parser already reads the header row, so this call
        // can throw IOException.
        parser = new CSVParser(in, this.format);
        createHeaders();
        this.csvOptions.parseError = false;
    }

    /**
     * Builds a single-column setup. The header is "Field_0" or the text of the first line, and
     * parseError is left true so later reads go line by line.
     */
    protected void initAsLines() throws IOException {
        this.csvOptions.parseError = true;
        this.cachedRecords.clear();
        this.colsNumber = 1;
        this.headers = new ArrayList<>();
        if (csvOptions.noHeader) {
            this.headers.add("Field_0");
        } else {
            // On empty input getNLines returns an empty list and get(0) throws
            // IndexOutOfBoundsException.
            this.headers.add(this.getNLines(1).get(0));
        }
        this.csvOptions.csvHeaders = this.headers;
    }

    /**
     * Must be called once before run or any read method. Only an IOException triggers the fallback
     * to line mode; any other exception propagates with parseError still true.
     */
    public void init() throws IOException {
        this.cachedRecords.clear();
        // the parser reads ahead of what it parsed, so line mode goes back to the mark
        this.in.mark(REREAD_LIMIT);
        try {
            this.initWithCSVParser();
        } catch(IOException ex) {
            // Rewinds to the mark. If more than REREAD_LIMIT (1,048,576) characters were read
            // since the mark, BufferedReader.reset throws IOException and init fails.
            this.in.reset();
            this.initAsLines();
        }
    }

    /**
     * Works like createHeaders, with two differences: in noHeader mode, headers preset in
     * csvOptions.csvHeaders are used as given, and the resulting headers are not written back to
     * the options.
     */
    private void createHeadersOld() throws IOException {
        assert this.parser != null && format != null && this.in != null;
        if (csvOptions.noHeader) {
            if (csvOptions.csvHeaders == null) {
                try {
                    CSVRecord record = parser.iterator().next();
                    this.cachedRecords.add(record);
                    this.colsNumber = record.size();
                    headers = new ArrayList<>(this.colsNumber);
                    for (int i = 0; i < this.colsNumber; i++) {
                        headers.add("Field_" + i);
                    }
                } catch (NoSuchElementException ex) {
                    throw new IOException(ex);
                }
            } else {
                // The first record is still consumed and cached, but colsNumber follows the preset
                // headers rather than the record's width.
                CSVRecord record = parser.iterator().next();
                this.cachedRecords.add(record);
                headers = this.csvOptions.csvHeaders;
                colsNumber = headers.size();
            }
        } else {
            Map<String, Integer> headerMap = parser.getHeaderMap();
            if (headerMap == null) {
                throw new IOException("Cannot parse header");
            }
            this.colsNumber = headerMap.size();
            this.headers = new ArrayList<>(this.colsNumber);
            for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
                String key = trimField(entry.getKey());
                headers.add(entry.getValue(), key);
            }
            this.arrayOrdPos = findArrays(headers);
        }
    }

    /**
     * Sets headers and colsNumber for the parser mode and publishes them to the options. With
     * noHeader, the first record only fixes the width; for example "1,2,3" yields Field_0,
     * Field_1, Field_2, and the record itself is cached as data.
     */
    private void createHeaders() throws IOException {
        assert this.parser != null && format != null && this.in != null;
        if (csvOptions.noHeader) {
            try {
                CSVRecord record = parser.iterator().next();
                this.cachedRecords.add(record);
                this.colsNumber = record.size();
                headers = new ArrayList<>(this.colsNumber);
                for (int i = 0; i < this.colsNumber; i++) {
                    headers.add("Field_" + i);
                }
            } catch (NoSuchElementException ex) {
                // Empty input makes next() throw NoSuchElementException; rewrapping it as
                // IOException lets init fall back to line mode.
                throw new IOException(ex);
            }
        } else {
            Map<String, Integer> headerMap = parser.getHeaderMap();
            if (headerMap == null) {
                throw new IOException("Cannot parse header");
            }
            this.colsNumber = headerMap.size();
            this.headers = new ArrayList<>(this.colsNumber);
            for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
                String key = trimField(entry.getKey());
                // add(index, name) puts each name at its column. This needs the entries to arrive
                // in ascending column order, since ArrayList.add fails when the index exceeds the
                // current size.
                headers.add(entry.getValue(), key);
            }
            // Arrays are detected only from a real header row; generated Field_i names contain no
            // dots.
            this.arrayOrdPos = findArrays(headers);
        }
        assert this.headers != null;
        this.csvOptions.csvHeaders = headers;
    }

    /**
     * Processes the cached records first, then the rest from the parser. Any exception other than
     * InterruptedException drops just that record, which is counted in failedLines, and the loop
     * goes on.
     */
    public void run() throws InterruptedException {
        assert this.headers != null;
        int failedLines = 0;
        // Line mode reads straight from the reader, so no cached records may exist.
        if (this.csvOptions.parseError) {
            assert cachedRecords.isEmpty();
            runWithError();
            return;
        }
        for (CSVRecord record : cachedRecords) {
            try {
                // The interrupt flag is polled only in this loop; for parser records, interruption
                // surfaces only if processRecord throws InterruptedException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("CSV document importer is interrupted");
                }
                processRecord(record);
            } catch (InterruptedException ex) {
                throw ex;
            } catch (Exception ex) {
                failedLines++;
            }
        }
        // Cleared so that later reads do not deliver the same records again.
        cachedRecords.clear();
        for (CSVRecord record : parser) {
            try {
                processRecord(record);
            } catch (InterruptedException ex) {
                throw ex;
            } catch (Exception ex) {
                failedLines++;
            }
        }
    }

    /**
     * Turns each remaining line into a document with one field named after headers.get(0). Reader
     * failures are rethrown unchecked.
     */
    public void runWithError() throws InterruptedException {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                Document root = new Document();
                updateDocument(root, headers.get(0), line);
                processDocument(root);
                // readLine strips line terminators, so the offset grows by the line's text length
                // alone.
                offset += line.length();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The offset is updated before processDocument runs, so an override calling getOffset sees the
     * current record's position.
     */
    void processRecord(CSVRecord record) throws InterruptedException {
        Document root = parseRecord(record);
        this.offset = record.getCharacterPosition();
        processDocument(root);
    }

    /**
     * Columns past the header list are ignored, so a record wider than the headers adds nothing
     * here.
     */
    private void addNullValue(Document root, int i) {
        if (i >= this.headers.size()) return;
        root.addField(new Field(this.headers.get(i), FieldType.NULL, null));
    }

    /**
     * Walks columns 0 to colsNumber-1. Skipped or ignored columns are omitted. A short record
     * stops at its end, or pads the rest with NULL fields if isLeaveNullEmpty is set. Example with
     * headers a,b,c, record "1," and isLeaveNullEmpty false: b is empty and skipped, c is beyond
     * the record's 2 fields, so the loop breaks and the result is {a:"1"}.
     */
    Document parseRecord(CSVRecord record) {
        Document root = new Document();
        for (int i = 0; i < colsNumber; i++) {
            if (csvOptions.skipFields == null  || ! csvOptions.skipFields[i]) {
                if (csvOptions.ignoredFields == null || ! csvOptions.ignoredFields[i]) {
                    if (i >= record.size()) {
                        if (! csvOptions.isLeaveNullEmpty) break;
                        addNullValue(root, i);
                        continue;
                    }
                    // Empty values are dropped unless isLeaveNullEmpty is set; in that case
                    // convert2Type turns them into NULL only when fieldTypes is set, and otherwise
                    // they stay empty strings.
                    if (record.get(i).isEmpty() && ! csvOptions.isLeaveNullEmpty) continue;
                    String colName = headers.get(i);
                    if (!csvOptions.noArrays && containsArrayKey(colName)) {
                        // The whole record is passed because updateDocumentWithArray finds the
                        // value by looking up the column name.
                        updateDocumentWithArray(root, colName, record);
                    } else {
                        String value = record.get(i);
                        updateDocument(root, colName, trimField(value));
                    }
                }
            }
        }
        if (! csvOptions.noArrays) {
            // Removes array elements that ended up as empty objects for this record.
            cleanArrays(root);
        }
        return root;
    }
    /**
     * Create document without throwing exception. The exception message is made as value of field
     * <code>error</code>
     * @param record of type <code>CSVRecord</code>
     * @return Document instance
     */
    Document safeParseRecord(CSVRecord record) {
        Document root;
        try {
            root = parseRecord(record);
        } catch (Exception ex) {
            // Any failure, including a header clash raised by updateDocument, becomes a document
            // with only an "error" field, so preview callers always get one document per record.
            root = new Document();
            root.addField(new Field("error", FieldType.STRING, ex.getLocalizedMessage() + "\n"
                    + "The document will ignored during import"));
        }
        return root;
    }

    /**
     * Check if <code>key</code> contains any prefix map to an array
     * @param key of type <code>String</code>
     * @return true if <code>key</code> contains array elements else false
     */
    private boolean containsArrayKey(String key) {
        // Example: if arrayOrdPos has key "a", then "a.0.b" has prefixes {a, a.0}, the
        // intersection {a} is non-empty, and the result is true. A key without dots has no
        // prefixes and gives false.
        Set<String> thisKeyPrefixes = extractPrefixes(key).stream().collect(Collectors.toSet());
        if (this.arrayOrdPos == null || thisKeyPrefixes.isEmpty()) {
            return false;
        }
        Set<String> arrayPrefixes = this.arrayOrdPos.keySet();
        thisKeyPrefixes.retainAll(arrayPrefixes);
        if (thisKeyPrefixes.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Check if <code>key</code> is prefix of an array
     * @param key of type <code>String</code>
     * @return true if <code>key</code> is prefix array else false
     */
    private boolean isArrayKey(String key) {
        // Unlike containsArrayKey, this needs an exact match, so "a.0" is not an array key just
        // because "a" is.
        if (this.arrayOrdPos == null) {
            return false;
        }
        return this.arrayOrdPos.containsKey(key);
    }

    /**
     * Hook called once per document by run and runWithError. Overrides may throw
     * InterruptedException to stop run.
     */
    protected void processDocument(Document root) throws InterruptedException {
        // default is empty implementation
    }

    /**
     * Returns null when no arrays are known or the name has no dot; otherwise returns the possibly
     * empty set of this name's prefixes that are arrays.
     */
    protected Collection<String> getAllArrayPrefixes(String colName) {
        Set<String> thisKeyPrefixes = extractPrefixes(colName).stream().collect(Collectors.toSet());
        if (this.arrayOrdPos == null || thisKeyPrefixes.isEmpty()) {
            return null;
        }
        Set<String> arrayPrefixes = this.arrayOrdPos.keySet();
        thisKeyPrefixes.retainAll(arrayPrefixes);
        return thisKeyPrefixes;
    }

    /**
     * Walks the dotted path and creates each missing container on the way. A segment whose full
     * prefix is a known array becomes an ArrayField sized by its ordinal count; any other segment
     * becomes an ObjectField. Inside an array, the segment text names the element slot.
     */
    void updateDocumentWithArray(Document root, String fieldName, CSVRecord record) {
        assert root != null;
        ContainerField curr = root;
        String[] keys = fieldName.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            String k = keys[i];
            Field child = curr.getField(k);
            // Builds the path up to and including segment i; for keys [a,1,b] and i=1 this gives
            // "a.1".
            String childPrefix = concatenate(keys, 0, i);
            if (child == null) {
                if (isArrayKey(childPrefix)) {
                    int arraySize = arrayOrdPos.get(childPrefix).size();
                    child = new ArrayField(k, arraySize);
                } else {
                    child = new ObjectField(k);
                }
                if (curr instanceof ObjectField) {
                    ((ObjectField) curr).addField(child);
                } else if (curr instanceof ArrayField) {
                    ((ArrayField) curr).replaceElement(k, child);
                }
            }
            // Covers nested arrays such as "a.0.0": an object already in this slot is replaced by
            // an ArrayField, because this prefix is itself an array.
            if (curr.getType() == FieldType.ARRAY && isArrayKey(childPrefix) && child.getType() == FieldType.OBJECT) {
                // name clash
                int arraySize = arrayOrdPos.get(childPrefix).size();
                child = new ArrayField("placeholder", arraySize);
                ((ArrayField) curr).replaceElement(k, child);
            }
            if (child.getType() == FieldType.ARRAY) {
                curr = (ArrayField) child;
            } else if (child.getType() == FieldType.OBJECT) {
                curr = (ObjectField) child;
            } else {
                // Only arrays and objects can be descended into; a plain value on an intermediate
                // path aborts the record.
                throw new RuntimeException("Logic error: unexpected child element type " + child.getType());
            }
        }
        if (curr != null) {
            String lastKey = keys[keys.length - 1];
            // Read by column: header names may have been trimmed, the record's own names were not.
            String value = trimField(record.get(this.headers.indexOf(fieldName)));
            FieldType valueType = FieldType.STRING;
            Object valueObject = value;
            // Applies the same type conversion as updateDocument, using this column's entry in
            // fieldTypes.
            if (csvOptions.fieldTypes != null) {
                // Fields contains type information already
                int idx = this.headers.indexOf(fieldName);
                valueType = csvOptions.fieldTypes[idx];
                var t = convert2Type(valueType, value, csvOptions.isLeaveNullEmpty);
                valueType = t.getFirst();
                valueObject = t.getSecond();
            }
            // Under an object the value becomes a named field; under an array it fills the slot
            // named by the last segment, for example "2" in "a.2".
            if (curr.getType() == FieldType.OBJECT) {
                ((ObjectField) curr).addField(new Field(keys[keys.length - 1], valueType, valueObject));
            } else if (curr.getType() == FieldType.ARRAY) {
                // The prefix drops the last segment; for keys [x,a,2] it is "x.a".
                String arrayPrefix = concatenate(keys, 0, keys.length - 2);
                var num2pos =  arrayOrdPos.get(arrayPrefix);
                Integer n = Integer.parseInt(lastKey);
                int pos = num2pos.get(n);
                ((ArrayField) curr).replaceElement(lastKey, new Field("irrelevant", valueType, valueObject));
            }
        }
    }

    /**
     * Insert or update document
     *
     * @param root        of type <code>ObjectField</code>
     * @param key   of type <code>String</code>
     * @param value of type <code>String</code>
     */
    void updateDocument(Document root, String key, String value) {
        assert root != null;
        FieldType valueType = FieldType.STRING;
        Object valueObject = value;
        // With types set, a key not found in headers adds nothing. For example, NUMBER_INT with
        // "42" stores the integer 42, while "4x" falls back to the string "4x".
        if (this.csvOptions.fieldTypes != null) {
            // Fields contains type information already
            assert this.headers != null;
            int idx = this.headers.indexOf(key);
            if (idx == -1) {
                return;
            }
            valueType = this.csvOptions.fieldTypes[idx];
            var t = convert2Type(valueType, value, this.csvOptions.isLeaveNullEmpty);
            valueType = t.getFirst();
            valueObject = t.getSecond();
        }
        // A key without dots is stored directly at the root.
        if (!key.contains(".")) {
            // no nested fields
            root.addField(new Field(key, valueType, valueObject));
            return;
        }
        if (csvOptions.noNestedFields) {
            root.addField(new Field(key.replaceAll("\\." , "_"), valueType, valueObject));
            return;
        }
        String[] keys = key.split("\\.");
        ObjectField curr = root;
        // Intermediate objects are created on demand and reused, so "a.b" and "a.c" share object
        // a. If an earlier column "a" already holds a plain value, "a.b" throws here; run counts
        // that record as failed, and safeParseRecord turns it into an error document.
        for (int i = 0; i < keys.length - 1; i++) {
            String k = keys[i];
            Field child = curr.getField(k);
            if (child == null) {
                child = new ObjectField(k);
                curr.addField(child);
            }
            if (child instanceof ObjectField) {
                curr = (ObjectField) child;
            } else {
                throw new IllegalArgumentException("Cannot create JSON");
            }
        }
        if (curr != null) {
            curr.addField(new Field(keys[keys.length - 1], valueType, valueObject));
        }
    }

    /**
     * Find all arrays in the header
     *
     * For example if there are keys
     * <code>a.0.b</code>
     * <code>a.2.b</code>
     * <code>a.1.b</code>
     * <code>c</code>
     *  the map contains a map of maps where key = a and value = map of elements
     * 0 -> 0
     * 1 -> 2
     * 2 -> 1
     *
     * @param headers list of field keys
     * @return Map where key is array prefix and value is map from array element ordinal to column position,
     * or empty map if no arrays are detected
     */
    protected static Map<String, Map<Integer, Integer>> findArrays(ArrayList<String> headers) {
        Map<String, Map<Integer, Integer>> arrays = new HashMap<>();
        for (String header : headers) {
            Collection<String> prefixCandidates = extractPrefixes(header);
            // Only prefixes already accepted are skipped; a rejected prefix is tested again for
            // later headers and gives the same result.
            if (prefixCandidates.isEmpty()) continue;
            for (String prefixCandidate : prefixCandidates) {
                if (arrays.containsKey(prefixCandidate)) continue;
                Map<Integer, Integer> num2pos = findArrayPosition(prefixCandidate, headers);
                // Example: headers a.0.b, a.1.b, a.x → findArrayPosition("a") meets "x", returns
                // an empty map, and "a" is not an array.
                if (checkIfArray(num2pos)) {
                    arrays.put(prefixCandidate, num2pos);
                }
            }
        }
        return arrays;
    }

    /**
     * Check if CSV header have no inconsistency of field names e.g. no combinations of <code>a.b</code> and <code>a.b.c</code>
     * @param headers header of <code>List of String</code>
     * @return true if headers have no prefix combination else false
     */
    protected static boolean checkHeaderConsistency(List<String> headers) {
        if (headers == null) return true;
        Set<String> allHeaders = new HashSet<>();
        Set<String> allPrefixes = new HashSet<>();
        for (String h : headers) {
            // Rejects a header that starts or ends with '.', repeats an earlier header, or equals
            // a prefix of an earlier header. For ["a.b","a"], the second header is already a
            // prefix, so the result is false.
            if (h.endsWith(".") || h.startsWith(".") || allPrefixes.contains(h) || allHeaders.contains(h)) {
                return false;
            }
            for (String prefix : extractPrefixes(h)) {
                // A prefix ending in '.' comes from two adjacent dots; "a..b" yields the prefixes
                // "a" and "a.".
                if (prefix.endsWith(".")) {
                    return false;
                }
                // Covers the reverse order: for ["a","a.b"], the prefix "a" is already a header.
                if (allHeaders.contains(prefix)) {
                    return false;
                }
                allPrefixes.add(prefix);
            }
            allHeaders.add(h);
        }
        return true;
    }

    /**
     * Check if CSV header have no inconsistency of field names e.g. no combinations of <code>a.b</code> and <code>a.b.c</code>
     * @param headers header of <code>List of String</code>
     * @param exclude of <code>List of Boolean</code>
     * @return true if headers have no prefix combination else false
     */
    protected static boolean checkHeaderConsistency(List<String> headers, List<Boolean> exclude) {
        if (headers == null && exclude == null) return true;
        if (exclude == null) {
            return checkHeaderConsistency(headers);
        }
        // Each header needs exactly one exclude flag; lists of different sizes count as
        // inconsistent.
        if (headers.size() != exclude.size()) {
            return false;
        }
        if (headers.isEmpty()) return true;
        int i = 0;
        ArrayList<String> inHeaders = new ArrayList<>();
        // Only headers flagged false are kept and checked, so excluded columns cannot cause a
        // clash.
        for (Boolean excluded : exclude) {
            if (! excluded) {
                inHeaders.add(headers.get(i));
            }
            i++;
        }
        return checkHeaderConsistency(inHeaders);
    }
    /**
     * Find all positions of occurrences of elements of arrays
     *
     * @param prefix  of type <code>String</code>
     * @param headers of type <code>ArrayList<String></code>
     * @return return map from array element ordinal to array field index or empty map if <code>num2pos</code> does not represent array header
     */
    protected static Map<Integer, Integer> findArrayPosition(String prefix, ArrayList<String> headers) {
        HashMap<Integer, Integer> num2pos = new HashMap<>();
        int pos = 0;
        // Captures the segment right after the prefix, up to the next dot or the end of the
        // string.
        Pattern pattern = Pattern.compile("(^)([^\\.]+)(\\.|$)");
        for (String h : headers) {
            try {
                // Requiring prefix + "." keeps "ab.0" from matching prefix "a". Example: prefix
                // "a" and header "a.10.b" give s = "10.b", the captured ordinal 10, and the entry
                // 10 → that header's position.
                if (h.startsWith(prefix + ".") && h.length() > prefix.length()) {
                    String s = h.substring(prefix.length() + 1, h.length());
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.find()) {
                        String num = matcher.group(2);
                        Integer number = Integer.parseInt(num);
                        num2pos.put(number, pos);
                    }
                }
            } catch (NumberFormatException ex) {
                // A single non-numeric segment under the prefix means the prefix is not an array
                // at all.
                return new HashMap<>();
            }
            // pos is counted for every header, so the stored values are absolute column indices. A
            // repeated ordinal keeps its last position.
            pos++;
        }
        return num2pos;
    }

    /**
     * Check if <code>num2pos</code> represents an array
     *
     * @param num2pos of type <code>Map</code>. For example map <code>a -> [pos(a.0), pos(a.1)]</code> where <code>a.0, a.1</code> represent array elements
     * @return true if all consecutive integers from <code>num2pos</code> are indices of array or false
     */
    protected static Boolean checkIfArray(Map<Integer, Integer> num2pos) {
        if (num2pos == null || num2pos.size() == 0) {
            return false;
        }
        Set<Integer> numbers = num2pos.keySet();
        // The map has n distinct keys, so the ordinals must be exactly 0..n-1. {0,2} fails because
        // 1 is missing; {0,1,2} passes.
        for (Integer i = 0; i < numbers.size(); i++) {
            if (!numbers.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extract all prefixes from string e.g. if field = a.b.c this method returns List containing [a, a.b].
     *
     * @param field of type <code>String</code>
     * @return all possible prefixes e.g. for <code>a.b.c</code> it is <code>{a, a.b}</code> or empty list if it does not contain separator '.'
     */
    protected static Collection<String> extractPrefixes(String field) {
        ArrayList<String> prefixes = new ArrayList<>();
        for (int i = 0; i < field.length(); i++) {
            // Each dot yields the text before it; a leading dot therefore yields an empty prefix,
            // and "a..b" yields "a" and "a.".
            if (field.charAt(i) == '.') {
                prefixes.add(field.substring(0, i));
            }
        }
        return prefixes;
    }

    /**
     * Concatenate elements from <code>keys</code> from <code>startIdx</code> to <code>endIdx</code> separated with '.'
     * @param keys array of String
     * @param startIdx index of first element which should be concatenated
     * @param endIdx index of last element which should be concatenated
     * @return string representing concatenated elements of <code>keys</code>
     */
    static String concatenate(String[] keys, int startIdx, int endIdx) {
        // With keys [a,b,c], (0,1) gives "a.b". If startIdx is greater than endIdx, only
        // keys[endIdx] is returned.
        if (endIdx >= keys.length) {
            throw new IndexOutOfBoundsException("Array is smaller than end index");
        }
        String prefix = "";
        for (int i = startIdx; i < endIdx; i++) {
            prefix += keys[i] + ".";
        }
        return prefix + keys[endIdx];
    }

    /**
     * Returns raw fields as string lists. The rows are consumed from the stream, so run will not
     * see them afterwards. In line mode each row is a single-element list holding the whole line.
     */
    public List<List<String>> getNRowsOrLess(int limit) throws IOException {
        List<List<String>> res = new ArrayList<>();
        if (this.csvOptions.parseError) {
            List<String> lines = this.getNLines(limit);
            lines.forEach(line -> {
                ArrayList<String> entry = new ArrayList<>();
                entry.add(line);
                res.add(entry);
            });
            return res;
        }
        // Cached records are returned before new ones and count toward the limit.
        List<CSVRecord> records = new ArrayList<>(cachedRecords);
        cachedRecords.clear();
        int i = records.size();
        // Every cached record is returned even if there are more of them than the limit; the
        // parser is read only to fill the remaining count.
        if (i < limit) {
            for (CSVRecord rec : parser) {
                records.add(rec);
                if (++i == limit) break;
            }
        }
        records.forEach(rec -> {
            ArrayList<String> keys = new ArrayList<>();
            rec.forEach(s -> keys.add(s));
            res.add(keys);
        });
        return res;
    }

    /**
     * Parses through safeParseRecord, so bad records come back as error documents instead of
     * aborting. A limit of zero or less never matches ++i, so every cached record and then the
     * whole rest of the stream is read.
     */
    public List<Document> readNDocuments(int limit) throws Exception {
        try {
            if (this.csvOptions.parseError) {
                return readNDocumentsWithError(limit);
            }
            List<Document> docs = new ArrayList<>();
            int i = 0;
            for (CSVRecord rec : this.cachedRecords) {
                Document doc = safeParseRecord(rec);
                docs.add(doc);
                if (++i == limit) break;
            }
            cachedRecords.clear();
            // limit already reached by the cached records
            if (limit > 0 && i >= limit) {
                return docs;
            }
            for(CSVRecord rec : parser) {
                Document doc = safeParseRecord(rec);
                docs.add(doc);
                if (++i == limit) break;
            }
            return docs;
        } catch(Exception ex) {
            throw ex;
        }
    }

    /**
     * Each line becomes a one-field document named after headers.get(0). Read errors from
     * BufferedReader.lines surface as UncheckedIOException.
     */
    public List<Document> readNDocumentsWithError(int limit) {
        List<Document> docs = new ArrayList<>();
        assert(cachedRecords.isEmpty());
        this.in.lines().limit(limit).forEach(line -> {
            Document root = new Document();
            this.updateDocument(root, headers.get(0), line);
            docs.add(root);
        });
        return docs;
    }

    public List<String> getNLines(int limit) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        int n = 0;
        String line;
        // The count is checked before readLine, so no line beyond the limit is consumed; fewer
        // lines come back if the input ends first.
        while (n++ < limit && (line = in.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Falls back to STRING with the raw text when parsing fails or the type is not listed.
     * Example: NUMBER_INT with "3.5" fails in parseInt and returns STRING "3.5".
     * Boolean.parseBoolean never fails; anything other than "true", in any case, becomes false.
     */
    public static Pair<FieldType, Object> convert2Type(FieldType valueType, String value) {
        try {
            if (valueType == FieldType.NUMBER) {
                return new Pair(FieldType.NUMBER, Double.parseDouble(value));
            } else if (valueType == FieldType.NUMBER_INT) {
                return new Pair(FieldType.NUMBER_INT, Integer.parseInt(value));
            } else if (valueType == FieldType.NUMBER_LONG) {
                return new Pair(FieldType.NUMBER_LONG, Long.parseLong(value));
            } else if (valueType == FieldType.BOOLEAN) {
                return new Pair(FieldType.BOOLEAN, Boolean.parseBoolean(value));
            } else if (valueType == FieldType.DATE) {
                DateTime dt = JsonParser.parseDate(value);
                // A date that JsonParser cannot parse stays a string instead of failing.
                if (dt == null) {
                    return new Pair(FieldType.STRING, value);
                }
                return new Pair(FieldType.DATE, new Date(dt.getMillis()));
            } else if (valueType == FieldType.OBJECT_ID) {
                return new Pair(FieldType.OBJECT_ID, new ObjectId(value));
            }
        } catch (Exception ex) {
            return new Pair(FieldType.STRING, value);
        }
        return new Pair(FieldType.STRING, value);
    }

    /**
     * Convert a string to the specified type
     *
     * @param valueType of type <code>FieldType</code>
     * @param value     of type <code>String</code>
     * @param emptyAsNull   of type <code>boolean</code>
     * @see <code>convert2Type</code> method
     * @return pair <code>(type, value)</code> where type can be different than <code>valueType</code> is it was not possible to convert
     */
    static Pair<FieldType, Object> convert2Type(FieldType valueType, String value, boolean emptyAsNull) {
        // An empty value becomes NULL before any parsing; without emptyAsNull, an empty value with
        // NUMBER fails to parse and stays the empty string.
        if (emptyAsNull && value.isEmpty()) {
            return new Pair(FieldType.NULL, null);
        }
        return convert2Type(valueType, value);
    }

    private void cleanArrays(Document root) {
        if (this.arrayOrdPos == null) return;
        // Each array prefix is walked from root; an array path missing from this document is
        // skipped and the next one is cleaned.
        arrays:
        for (Map.Entry<String, Map<Integer, Integer>> arr : arrayOrdPos.entrySet()) {
            // Each array path is walked from the root; a value that is neither an object nor an
            // array on the path aborts with an exception.
            ContainerField curr = root;
            String arrayPrefix = arr.getKey();
            String[] keys = arrayPrefix.split("\\.");
            for (int i = 0; i < keys.length; i++) {
                String k = keys[i];
                Field child = curr.getField(k);
                if (child == null) {
                    continue arrays;
                }
                if (child.getType() == FieldType.ARRAY) {
                    curr = (ArrayField) child;
                } else if (child.getType() == FieldType.OBJECT) {
                    curr = (ObjectField) child;
                } else {
                    throw new RuntimeException("Logic error");
                }
            }
            assert (curr instanceof ArrayField) == true;
            // After the walk, the node at the full prefix is expected to be an array.
            ArrayField array = (ArrayField) curr;
            // Elements that are objects without children are removed. Removal shifts later
            // elements down, so i and sz are decremented to revisit the same index. Example: with
            // 3 slots and slot 1 empty, slot 1 is removed, the old slot 2 is checked at index 1,
            // and sz becomes 2.
            int sz = arr.getValue().size();
            for (int i = 0; i < sz; i++) {
                Field el = array.getElement(i);
                if (el instanceof ObjectField && !el.hasChildren()) {
                    array.removeElement(i);
                    i--;
                    sz--;
                }
            }
        }
    }

    /**
     * Empty strings are ignored, at least one non-empty value is required, and any failing value
     * gives false. ["1","","2"] passes; ["",""] does not.
     */
    private static boolean detectInteger(String[] values) {
        int positives = 0;
        try {
            for (int i = 0; i < values.length; i++) {
                if (!values[i].isEmpty()) {
                    Integer.parseInt(values[i]);
                    positives++;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return (positives > 0);
    }

    private static boolean detectLong(String[] values) {
        int positives = 0;
        try {
            for (int i = 0; i < values.length; i++) {
                if (!values[i].isEmpty()) {
                    Long.parseLong(values[i]);
                    positives++;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return (positives > 0);
    }

    private static boolean detectDouble(String[] values) {
        int positives = 0;
        try {
            for (int i = 0; i < values.length; i++) {
                if (!values[i].isEmpty()) {
                    Double.parseDouble(values[i]);
                    positives++;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return (positives > 0);
    }

    /**
     * parseDate returning null fails the column; only NumberFormatException is caught here.
     */
    private static boolean detectDateTime(String[] values) {
        int positives = 0;
        try {
            for (int i = 0; i < values.length; i++) {
                if (!values[i].isEmpty()) {
                    DateTime dt = JsonParser.parseDate(values[i]);
                    positives++;
                    if (dt == null) return false;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return (positives > 0);
    }

    /**
     * The ObjectId constructor rejects malformed text with IllegalArgumentException, which fails
     * the whole column.
     */
    private static boolean detectObjectID(String[] values) {
        int positives = 0;
        for (int i = 0; i < values.length; i++) {
            if (!values[i].isEmpty()) {
                try {
                    ObjectId id = new ObjectId(values[i]);
                    positives++;
                } catch (IllegalArgumentException ex) {
                    return false;
                }
            }
        }
        return (positives > 0);
    }
    /**
     * Accepts only "true" and "false", in any case; "yes" or "1" fails the column.
     */
    private static boolean detectBooleans(String[] values) {
        int positives = 0;
        for(int i = 0; i < values.length; i++) {
            if (! values[i].isEmpty()) {
                if (! values[i].toLowerCase().equals("false")
                        && ! values[i].toLowerCase().equals("true")) return false;
                positives++;
            }
        }
        return (positives > 0);
    }

    /**
     * Tests run from narrowest to widest, so the first match wins: "1","2" → NUMBER_INT;
     * "3000000000" fails int but passes long → NUMBER_LONG; "1.5" → NUMBER. An all-empty column
     * has no positives in any test and ends up as STRING.
     */
    static FieldType detectType(String[] values) {
       if (detectInteger(values)) return FieldType.NUMBER_INT;
       if (detectLong(values)) return FieldType.NUMBER_LONG;
       if (detectDouble(values)) return FieldType.NUMBER;
       if (detectDateTime(values)) return FieldType.DATE;
       if (detectObjectID(values)) return FieldType.OBJECT_ID;
       if (detectBooleans(values)) return FieldType.BOOLEAN;
       return FieldType.STRING;
    }

    /**
     * Character position in the stream of the document
     * @return long representing character position
     */
    public long getOffset() {
        return this.offset;
    }

    /**
     * Used for header names and cell values alike. Both flags use String.trim; a single flag trims
     * only its own side; with neither flag the text is returned unchanged.
     */
    public String trimField(String text) {
        if (csvOptions.trimLeadingSpaces && csvOptions.trimTrailingSpaces) {
            return text.trim();
        }
        if (csvOptions.trimLeadingSpaces) {
            return StringHelpers.trimLeft(text);
        }
        if (csvOptions.trimTrailingSpaces) {
            return StringHelpers.trimRight(text);
        }
        return text;
    }
}
