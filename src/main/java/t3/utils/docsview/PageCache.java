/*
 * Holds one contiguous run of documents from a query result, addressed by absolute result index
 * from startingIndex. LiveCollectionView adds pages as they are read, uses hasFullPage and
 * getNumberOfMissingDocs to choose between memory and a backend read, and edits entries in place
 * after document changes. Adding a page that does not follow the last cached index discards
 * everything, so the run never has gaps.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.document.Document;

public class PageCache {

    public static int[] availablePageSizes = {1,10,20,50,100};

    private List<Document> cache = new ArrayList<Document>();
    private int startingIndex = 0;

    public int getStartingIndex() {
        return startingIndex;
    }

    public int getLastIndex() {
        // An empty cache yields startingIndex - 1; a start of 20 with 5 documents gives 24.
        return startingIndex + cache.size() - 1;
    }

    public List<Document> getPage(int pageStartIndex, int pageSize) {
        List<Document> page = new ArrayList<Document>();
        if (pageStartIndex < startingIndex) {
            // should never happen - do nothing
            return page;
        }
        // Converts the page start to a cache offset and stops after pageSize documents or at the
        // cache end. For example, start 20 with a cache from 10 holding 15 documents and size 10
        // returns offsets 10..14, five documents.
        for (int i = pageStartIndex-startingIndex; pageSize  > 0 && i < cache.size(); i++, pageSize--) {
            page.add(cache.get(i));
        }
        return page;
    }

    public boolean isEmpty() {
        return cache.isEmpty();
    }

    public void addPage(List<Document> page, int pageStartIndex) {
        if (cache.isEmpty()) {
            startingIndex = pageStartIndex;
        } else if (pageStartIndex != getLastIndex() + 1) {
            // hole - invalidate cache
            Logger.debug("detected hole in cache!");
            startingIndex = pageStartIndex;
            cache.clear();
        }
        cache.addAll(page);
    }

    public boolean hasFullPage(int pageStartIndex, int pageSize) {
        int lastIndex = pageStartIndex + pageSize -1;
        int cacheLastIndex = getLastIndex();
        return startingIndex <= pageStartIndex && cacheLastIndex >= lastIndex;
    }

    public int getNumberOfMissingDocs(int pageStartIndex, int pageSize) {
        int endIndex = pageStartIndex + pageSize ;
        // Despite its name, this is one past the last cached index, so endIndex minus it counts
        // the documents beyond the cache.
        int cacheLastIndex = startingIndex+cache.size();
        return Math.max(0, endIndex - cacheLastIndex);
    }

    public void clear() {
        cache.clear();
        startingIndex = 0;
    }

    public void removeDocument(Document document) {
        cache.remove(document);
    }

    public boolean replaceDocument(Document originalDoc, Document newDoc) {
        int sz = cache.size();
        for (int i=0; i < sz; i++) {
            // Matches by identity, unlike removeDocument, which relies on List.remove and
            // therefore on equals.
            if (cache.get(i) == originalDoc) {
                cache.remove(i);
                cache.add(i, newDoc);
                return true;
            }
        }
        Logger.debug("Failed to replace document: "+originalDoc.toString());
        return false;
    }

    public List<Document> getCache() {
        return cache;
    }


}
