package t3.utils.swt.DTabFolder;

import java.io.Serializable;

/**
 * Container to keep track of the information of a tab that is being moved & its source (to determine if the tab was re-placed during the drag)
 */
class TabData implements Serializable {
    /**
     * Indices are kept at drag start so the drop side can tell whether the tab ended up back where
     * it began.
     */
    public int sourceFolderIndex;
    public int sourceTabIndex;

    public TabData(int fIndex, int tIndex) {
        sourceFolderIndex = fIndex;
        sourceTabIndex = tIndex;
    }

    @Override
    public String toString() {
        return "Folder #" + sourceFolderIndex + "  tab #" + sourceTabIndex;
    }
}
