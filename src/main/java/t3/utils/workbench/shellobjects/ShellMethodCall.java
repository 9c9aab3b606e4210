/*
 * Holds one call in a chain: a method name and its argument values, with a debug toString.
 */
package t3.utils.workbench.shellobjects;

import java.util.Arrays;
import java.util.List;

public class ShellMethodCall {
    private final String methodName;
    private final List<Object> argumentValues;

    public ShellMethodCall(String methodName, Object... argumentValues) {
        this.methodName = methodName;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // it throws UnsupportedOperationException.
        this.argumentValues = Arrays.asList(argumentValues);
    }

    public ShellMethodCall(String methodName, List<Object> argumentValues) {
        this.methodName = methodName;
        // Unlike the varargs form, this list is stored without being copied or wrapped.
        this.argumentValues = argumentValues;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Object> getArgumentValues() {
        return argumentValues;
    }

    @Override
    public String toString() {
        return "ShellMethodCall{" +
                "methodName='" + methodName + '\'' +
                ", argumentValues=" + argumentValues +
                '}';
    }
}
