/*
 * Builds a DTabFolderComposite whose first folder holds three tabs, splits one tab into a new
 * folder, and moves a tab by handing a drop listener the TabData a drag source would hold. It then
 * checks that folders left empty, or disposed directly, drop out of the composite's folder list.
 * names joins a folder's tab texts in order so one string can be compared. The second test checks
 * that a TabTransfer's type depends on the name it is built with and that TabData survives a round
 * trip through it.
 */
package t3.utils.swt.DTabFolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.Ui;

/** Tabs split into folders and moved between them by drag and drop. */
class TabFolderTest {

    private static String names(DTabFolder folder) {
        return Arrays.stream(folder.getItems()).map(DTabItem::getText).collect(Collectors.joining(","));
    }

    @Test
    void tabsSplitMoveBetweenFoldersAndEmptyFoldersGo() {
        Shell shell = Ui.shell();
        shell.setLayout(new GridLayout());
        DTabFolderComposite composite = new DTabFolderComposite(shell, SWT.BORDER);
        DTabFolder first = composite.getFolderList().get(0);
        for (String name : new String[] { "a", "b", "c" }) {
            DTabItem item = composite.createTabItem(first, SWT.CLOSE);
            item.setText(name);
            // Each tab gets a label created in the folder as its control.
            item.setControl(new Label(first, SWT.NONE));
        }
        shell.open();

        // Splitting at tab index 2 moves c into a new second folder and leaves a and b in the
        // first.
        composite.split(first.getItem(2), SWT.HORIZONTAL);
        assertEquals(2, composite.getFolderList().size());
        DTabFolder second = composite.getFolderList().get(1);
        assertEquals("a,b", names(first));
        assertEquals("c", names(second));

        // a drop carries the dragged tab as folder and tab index
        DTabFolderDragSourceListener source = new DTabFolderDragSourceListener(first);
        // (0, 0) points at folder 0, tab 0, which is a; it lands after c at the end of the second
        // folder.
        source.data = new TabData(0, 0);
        // The mocked event only needs its public data field set for the drop listener to read.
        DropTargetEvent drop = mock(DropTargetEvent.class);
        drop.data = source.data;
        new DTabFolderDropTargetListener(second).drop(drop);
        assertEquals("b", names(first));
        assertEquals("c,a", names(second));

        // emptying a folder removes it from the composite
        first.getItem(0).moveInto(second);
        composite.disposeEmptyFolders();
        assertEquals(1, composite.getFolderList().size());
        assertSame(second, composite.getFolderList().get(0));
        assertEquals(3, composite.getItems().length);

        // a folder disposed any other way leaves the list too
        composite.split(second.getItem(0), SWT.VERTICAL);
        DTabFolder third = composite.getFolderList().get(1);
        third.dispose();
        assertFalse(composite.getFolderList().contains(third));
        // Disposing the third folder takes its one tab with it, so the count falls from 3 to 2.
        assertEquals(2, composite.getItems().length);
        shell.dispose();
    }

    @Test
    void transferCarriesTabDataWithinOneCompositeOnly() {
        TabTransfer transfer = new TabTransfer("one");
        // Type names differ by the name given to the constructor, which keeps each composite's
        // drags apart.
        assertNotEquals(transfer.getTypeNames()[0], new TabTransfer("two").getTypeNames()[0]);
        TransferData type = transfer.getSupportedTypes()[0];
        assertTrue(transfer.isSupportedType(type));
        transfer.javaToNative(new TabData(3, 4), type);
        TabData back = (TabData) transfer.nativeToJava(type);
        assertEquals(3, back.sourceFolderIndex);
        assertEquals(4, back.sourceTabIndex);
        // A transfer made with another name rejects this type, so tab data does not cross between
        // composites.
        assertFalse(new TabTransfer("two").isSupportedType(type));
    }
}
