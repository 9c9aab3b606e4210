/*
 * Holds a collection name and the ordered chain of method calls made on it, with a debug toString.
 */
package t3.utils.workbench.shellobjects;

import java.util.List;

public class CollectionMethodCall {

    private final String collectionName;

    private final List<ShellMethodCall> methodCallChain;

    public CollectionMethodCall(String collectionName, List<ShellMethodCall> methodCallChain) {
        this.collectionName = collectionName;
        // The list is stored as given, so later changes by the caller show through
        // getMethodCallChain.
        this.methodCallChain = methodCallChain;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<ShellMethodCall> getMethodCallChain() {
        return methodCallChain;
    }

    @Override
    public String toString() {
        return "CollectionMethodCall{" +
                "collectionName='" + collectionName + '\'' +
                ", methodCallChain=" + methodCallChain +
                '}';
    }
}
