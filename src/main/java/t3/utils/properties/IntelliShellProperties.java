/*
 * Holds two IntelliShell display flags, retaining earlier result tabs (default on) and showing raw
 * shell output (default off); each one-argument setter stores the value and saves through
 * AppProperties.INSTANCE.
 */
package t3.utils.properties;

public class IntelliShellProperties {

    private boolean retainPreviousResultTabs = true;
    private boolean showRawShellOutput = false;

    public boolean getRetainPreviousResultTabs() {
        return retainPreviousResultTabs;
    }

    public void setRetainPreviousResultTabs(boolean b) {
        setRetainPreviousResultTabs(b, true);
    }

    /**
     * Passing save as false only updates the field, letting a caller change several values and
     * save once.
     */
    public void setRetainPreviousResultTabs(boolean b, boolean save) {
        this.retainPreviousResultTabs = b;
        if(save) {
            AppProperties.INSTANCE.save();
        }
    }

    public boolean getShowRawShellOutput() {
        return this.showRawShellOutput ;
    }

    public void setShowRawShellOutput(boolean b) {
        setShowRawShellOutput(b, true);
    }

    public void setShowRawShellOutput(boolean b, boolean save) {
        this.showRawShellOutput = b;
        if(save) {
            AppProperties.INSTANCE.save();
        }
    }

}
