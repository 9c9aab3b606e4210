/*
 * Declares open, save and save-as script operations for implementers to carry out.
 */
package t3.utils;

public interface ScriptableControl {
    void openScript();
    void saveScript();
    void saveScriptAs();
}
