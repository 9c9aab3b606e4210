/*
 * Shows a document container as a three-column SWT tree (key, value, type) and turns tree gestures
 * into calls on a DocsView.ActionHandler controller. The constructor builds, in order, the widget,
 * the derived fonts, the column label providers, a text drag source, the popup menu, the key and
 * selection listeners and cell editing. Expand and collapse events are reported to the controller
 * before the JFace viewer runs its own handling. Keyboard shortcuts are gated by a MenuItemStates
 * object computed from the current selection. Selection getters read raw TreeItem data, while
 * selection setters go through the TreeViewer. Fonts created here belong to this view and are
 * released in dispose.
 */
package t3.utils.docsview;

import com.google.common.base.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.OperatingSystem;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.TreeFieldNameEditor;
import t3.utils.docsview.editors.TreeFieldValueEditor;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;

/**
 * This class represents the tree view within the Documents view.
 */
public class DocsTreeView extends Composite {

    /**
     * Built once in the constructor and returned by getProcessKeyShortcutsListener, so callers can
     * attach the same shortcut handling to other widgets.
     */
    private final KeyAdapter processKeyShortcutsListener;
    /**
     * Receives the user's actions: expand and collapse notifications, selection changes, shortcut
     * commands and edited names and values.
     */
    protected DocsView.ActionHandler controller;
    /**
     * Stays null until showDocuments runs, so selectAll must not be called before that, because it
     * dereferences this container.
     */
    protected DocsContainer docsContainer = null;
    /**
     * Used by the label providers and, through idFieldName, to withhold edit and remove states
     * from the id field.
     */
    protected DBValueConverter valueConverter;

    // components:
    protected Tree tree;
    /**
     * Anonymous subclass, created in the constructor, that reports expand and collapse to the
     * controller and adds Alt-recursive expansion on Windows.
     */
    protected TreeViewer treeViewer;

    /**
     * Viewer wrappers for the three SWT columns; label providers and editing support are attached
     * per column.
     */
    protected TreeViewerColumn tvKeyColumn;
    protected TreeViewerColumn tvValueColumn;
    protected TreeViewerColumn tvTypeColumn;

    /**
     * Holds the key-sorting flag; setSortKeys changes it and rebuilds the tree.
     */
    protected DocumentsTreeContentProvider contentProvider;
    /**
     * Created empty and attached to the tree; getPopupMenu and registerPopupMenuListener let the
     * owner fill and react to it.
     */
    protected Menu popupMenu;

    // fonts:
    protected Font fontFalsePos = null;
    protected Font fontBold = null;
    protected Font fontBoldItalic = null;
    /**
     * A separate Font object built from the same italic data as fontFalsePos, so each one can be
     * disposed on its own.
     */
    protected Font fontLoading = null;

    /**
     * Reflective handle used to read the current modifier keys during expand and collapse. It
     * stays null off Windows or when the lookup fails, and that disables the Alt behaviour.
     */
    Method widgetSetInputStateMethod = null;
    /**
     * Checked on every expand and collapse, so a change through the setter takes effect
     * immediately.
     */
    private boolean attemptAltExpandCollapseOnWindows = true;

    /**
     * Constructor.
     *
     * @param parent         the parent.
     * @param controller     the controller. non-null.
     * @param valueConverter the value converter for display. non-null.
     */
    public DocsTreeView(final Composite parent, final DocsView.ActionHandler controller, final DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, boolean allowMultiSelection) {
        super(parent, SWT.NONE);
        this.controller = controller;
        this.valueConverter = valueConverter;

        // FULL_SELECTION highlights the whole row. MULTI is added only on request, and only then
        // can determineMenuItemStates see more than one selected item.
        int style = SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
        if (allowMultiSelection) {
            style |= SWT.MULTI;
        }
        tree = new Tree(this, style);
        tree.setHeaderVisible(true);
        // Grid lines are hidden on Windows and shown on every other platform.
        if (OperatingSystem.isWindows()) {
            tree.setLinesVisible(false);
        } else {
            tree.setLinesVisible(true);
        }

        // create the tree columns:
        final TreeColumn keyColumn = new TreeColumn(tree, SWT.NONE);
        keyColumn.setText("Key");

        final TreeColumn valueColumn = new TreeColumn(tree, SWT.NONE);
        valueColumn.setText("Value");

        final TreeColumn typeColumn = new TreeColumn(tree, SWT.NONE);
        typeColumn.setText("Type");

        // The weights 20, 20 and 10 add up to 50, so the key and value columns each get 40% of the
        // width and the type column gets 20%. TreeColumnLayout must be the layout of the composite
        // that directly holds the tree, which is why it is set on this view.
        final TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(keyColumn, new ColumnWeightData(20));
        layout.setColumnData(valueColumn, new ColumnWeightData(20));
        layout.setColumnData(typeColumn, new ColumnWeightData(10));
        setLayout(layout);

        // define some fonts:
        Font initialFont = tree.getFont();
        // FontData.setStyle replaces the whole style instead of adding to it, so each block below
        // sets its full style combination starting again from the tree's font.
        FontData[] fontData = initialFont.getFontData();
        for (final FontData fd : fontData) {
            fd.setStyle(SWT.BOLD);
        }
        fontBold = new Font(this.getDisplay(), fontData);

        initialFont = tree.getFont();
        fontData = initialFont.getFontData();
        for (final FontData fd : fontData) {
            fd.setStyle(SWT.BOLD | SWT.ITALIC);
        }
        fontBoldItalic = new Font(this.getDisplay(), fontData);

        initialFont = tree.getFont();
        fontData = initialFont.getFontData();
        for (final FontData fd : fontData) {
            fd.setStyle(SWT.ITALIC);
        }
        // Two distinct Font objects are made from the same italic data; both are disposed
        // separately in dispose.
        fontFalsePos = new Font(this.getDisplay(), fontData);
        fontLoading = new Font(this.getDisplay(), fontData);

        if (OperatingSystem.isWindows()) {
            try {
                // getDeclaredMethod also finds non-public methods declared on Widget, and
                // setAccessible allows calling them. A failed lookup is logged and leaves the
                // handle null, so the Alt expansion is skipped later without affecting normal
                // expansion.
                widgetSetInputStateMethod = Widget.class.getDeclaredMethod("setInputState", Event.class, int.class);
                widgetSetInputStateMethod.setAccessible(true);
            } catch (NoSuchMethodException | IllegalArgumentException e) {
                widgetSetInputStateMethod = null;
                Logger.error(e, "Failed to access setInputState on a Widget for future use when expanding all tree items on windows");
            }
        }

        treeViewer = new TreeViewer(tree) {
            @Override
            protected void handleTreeExpand(TreeEvent event) {
                // Dispatches on the item's data type: Document, ObjectField or ArrayField each get
                // their own controller call, and any other data goes only to the superclass.
                // Inside this anonymous class, this is the TreeViewer, not the view.
                if (event.item instanceof TreeItem) {
                    TreeItem item = (TreeItem) event.item;
                    if (item.getData() instanceof Document) {
                        controller.expandDocument((Document) item.getData(), this);
                    } else if (item.getData() instanceof ObjectField) {
                        controller.expandObject((ObjectField) item.getData(), this);
                    } else if (item.getData() instanceof ArrayField) {
                        controller.expandArray((ArrayField) item.getData(), this);
                    }
                }
                // The controller is told first, and only then does the viewer perform its own
                // expansion.
                super.handleTreeExpand(event);

                // After the normal expansion, a blank Event is filled with the current input state
                // by the reflected method called with -1. If its stateMask contains ALT, the whole
                // subtree is expanded. For example, Alt plus clicking an expander opens every
                // level below that item.
                if (OperatingSystem.isWindows() && attemptAltExpandCollapseOnWindows && null != widgetSetInputStateMethod) {
                    try {
                        Event stateMaskReceiverEvent = new Event();
                        widgetSetInputStateMethod.invoke(tree, stateMaskReceiverEvent, -1);
                        if ((stateMaskReceiverEvent.stateMask & SWT.ALT) != 0) {
                            treeViewer.expandToLevel(event.item.getData(), TreeViewer.ALL_LEVELS);
                        }
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                        Logger.error(e, "Failed to call setInputState on a Widget to expand all tree items");
                    }
                }
            }

            @Override
            protected void handleTreeCollapse(TreeEvent event) {
                // Mirrors handleTreeExpand: the controller collapse call is chosen by data type,
                // then the viewer collapses.
                if (event.item instanceof TreeItem) {
                    TreeItem item = (TreeItem) event.item;
                    if (item.getData() instanceof Document) {
                        controller.collapseDocument((Document) item.getData(), this);
                    } else if (item.getData() instanceof ObjectField) {
                        controller.collapseObject((ObjectField) item.getData(), this);
                    } else if (item.getData() instanceof ArrayField) {
                        controller.collapseArray((ArrayField) item.getData(), this);
                    }
                }
                super.handleTreeCollapse(event);

                // With Alt held on Windows, every level below the item is collapsed as well, read
                // through the same reflected input-state call.
                if (OperatingSystem.isWindows() && attemptAltExpandCollapseOnWindows && null != widgetSetInputStateMethod) {
                    try {
                        Event stateMaskReceiverEvent = new Event();
                        widgetSetInputStateMethod.invoke(tree, stateMaskReceiverEvent, -1);
                        if ((stateMaskReceiverEvent.stateMask & SWT.ALT) != 0) {
                            treeViewer.collapseToLevel(event.item.getData(), TreeViewer.ALL_LEVELS);
                        }
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                        Logger.error(e, "Failed to call setInputState on a Widget to expand all tree items");
                    }
                }
            }
        };

        // Viewer columns wrap the SWT columns in the same key, value and type order.
        tvKeyColumn = new TreeViewerColumn(treeViewer, keyColumn);
        tvValueColumn = new TreeViewerColumn(treeViewer, valueColumn);
        tvTypeColumn = new TreeViewerColumn(treeViewer, typeColumn);

        contentProvider = new DocumentsTreeContentProvider();
        treeViewer.setContentProvider(contentProvider);

        // Turns on per-cell tooltips, which the label providers can supply.
        ColumnViewerToolTipSupport.enableFor(treeViewer);

        // The icon setting is read once, so changing the property later does not affect a view
        // that already exists.
        final boolean showTypeIcons = AppProperties.INSTANCE.isShowTypeIconsTreeView();
        tvKeyColumn.setLabelProvider(createKeyLabelProvider(valueConverter, showTypeIcons));
        tvValueColumn.setLabelProvider(createValueLabelProvider(valueConverter));
        tvTypeColumn.setLabelProvider(createTypeLabelProvider(valueConverter));

        final int operations = DND.DROP_COPY | DND.DROP_MOVE;
        final Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
        // Drags offer copy or move and carry plain text only.
        treeViewer.addDragSupport(operations, transferTypes, new DragSourceAdapter() {
            @Override
            public void dragSetData(final DragSourceEvent event) {
                // A selected document sends its id field name and any other field sends its path
                // name. When there is no selection, or the name is empty, doit is set to false,
                // which cancels the drag.
                if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
                    String fieldName = "";
                    final Field selField = getSelectedField();
                    if (selField instanceof Document) {
                        fieldName = ((Document) selField).getIdFieldName();
                    } else if (selField != null) {
                        fieldName = selField.getPathName();
                    }
                    if (Strings.isNullOrEmpty(fieldName)) {
                        event.doit = false;
                    } else {
                        event.data = fieldName;
                    }
                }
            }
        });

        popupMenu = new Menu(tree);
        tree.setMenu(popupMenu);

        processKeyShortcutsListener = new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                DocsTreeView.this.processKeyShortcuts(e);
            }
        };
        // The listener is on the tree itself, so it sees keys only while the tree has focus.
        tree.addKeyListener(processKeyShortcutsListener);

        // Each SWT selection event on the tree notifies the controller. Programmatic viewer
        // selections do not raise this event, which is why selectAll and setSelection call
        // selectionChanged themselves.
        tree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                controller.selectionChanged();
            }
        });

        final ColumnViewerEditorActivationStrategy activationSupport;
        // Editing is wired up only when a cellEditorProvider is given. Only the key and value
        // columns get editing support, and the type column is never editable.
        if (cellEditorProvider != null) {
            tvKeyColumn.setEditingSupport(new TreeFieldNameEditor(this));
            tvValueColumn.setEditingSupport(new TreeFieldValueEditor(this, valueConverter, cellEditorProvider));

            activationSupport = new ColumnViewerEditorActivationStrategy(treeViewer) {
                @Override
                protected boolean isEditorActivationEvent(final ColumnViewerEditorActivationEvent event) {
                    // A double-click opens the editor whatever the selection size, except when the
                    // source is a mouse event from button 3.
                    if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) {
                        final EventObject source = event.sourceEvent;
                        return !(source instanceof MouseEvent && ((MouseEvent) source).button == 3);
                    }
                    // Every other trigger needs exactly one selected element; programmatic
                    // activation and traversal are also accepted.
                    final boolean singleSelect = ((IStructuredSelection) treeViewer.getSelection()).size() == 1;
                    // Plain F2 opens the editor here. With Shift held, the same key code is
                    // handled in processKeyShortcuts as rename key.
                    return singleSelect && (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2) || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL);
                }
            };
        } else {
            // Without a cell editor provider, no event opens an editor.
            activationSupport = new ColumnViewerEditorActivationStrategy(treeViewer) {
                @Override
                protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                    return false;
                }

            };
        }

        // No focus cell manager is used. Editors can be opened from the keyboard, and Tab moves
        // between editable cells and cycles within the same row.
        TreeViewerEditor.create(treeViewer, null /*treeColumnViewerFocusCellManager*/, activationSupport, ColumnViewerEditor.KEYBOARD_ACTIVATION | ColumnViewerEditor.TABBING_CYCLE_IN_ROW);
    }

    /**
     * Overridable factory; the key provider receives the icon flag and the false-position, bold
     * and loading fonts built in the constructor.
     */
    protected TypeIconTreeLabelProvider createKeyLabelProvider(final DBValueConverter toStringConverter, final boolean showTypeIcons) {
        return new DocsTreeViewKeyLabelProvider(showTypeIcons, this.getDisplay(), fontFalsePos, fontBold, fontLoading, toStringConverter);
    }

    protected ColumnLabelProvider createValueLabelProvider(final DBValueConverter toStringConverter) {
        return new DocsTreeViewValueLabelProvider(this.getDisplay(), toStringConverter);
    }

    protected ColumnLabelProvider createTypeLabelProvider(final DBValueConverter toStringConverter) {
        return new DocsTreeViewTypeLabelProvider(this.getDisplay(), toStringConverter);
    }

    /**
     * Process keyboard shortcuts, opening/closing items and executing menu item commands.
     */
    public void processKeyShortcuts(final KeyEvent e) {
        // Menu states are computed fresh from the current selection on every key press.
        processKeyShortcuts(e, determineMenuItemStates());
    }

    /**
     * Process keyboard shortcuts, opening/closing items and executing menu item commands.
     *
     * @param states the states of the relevant menu items.
     */
    public void processKeyShortcuts(final KeyEvent e, final DocsView.MenuItemStates states) {
        // check and execute menu items with shortcuts:
        // global:
        if (e.keyCode == 'r' && (e.stateMask & SWT.MOD1) > 0) {
            // MOD1 is Ctrl on Windows and Linux and Command on macOS. MOD1+Shift+R refreshes only
            // the document and only when that is enabled, while MOD1+R always refreshes. doit is
            // cleared only when a command runs, so unhandled keys still reach the tree.
            if ((e.stateMask & SWT.SHIFT) > 0) {
                if (states.mnCollectionRefreshDoc) {
                    e.doit = false;
                    controller.refreshDocument();
                }
            } else {
                e.doit = false;
                controller.refresh();
            }
        } else if (e.keyCode == SWT.F5) {
            e.doit = false;
            controller.refresh();

            // edit menu:
        } else if (e.keyCode == 'k' && (e.stateMask & SWT.MOD1) > 0) {
            // Both the add-element and add-key states lead to the same addKey call.
            if (states.mnCollectionAddElement || states.mnCollectionAddKey) {
                e.doit = false;
                controller.addKey();
            }
        } else if (e.keyCode == SWT.F2 && (e.stateMask & SWT.SHIFT) > 0) {
            // Shift+F2 renames here, while plain F2 is picked up by the editor activation strategy
            // in the constructor.
            if (states.mnCollectionRenameKey) {
                e.doit = false;
                controller.renameKey();
            }
        } else if (e.keyCode == 'e' && (e.stateMask & SWT.MOD1) > 0) {
            if (states.mnCollectionEditValue) {
                e.doit = false;
                controller.editValue();
            }
        } else if (e.keyCode == 'c' && (e.stateMask & SWT.MOD1) > 0) {
            // Shift is tested before Alt. MOD1+Alt+Shift+C copies the documents, MOD1+Alt+C copies
            // in FIELD format and MOD1+C copies VALUE_AS_TEXT. Each needs single-value copy or
            // multi-copy to be enabled.
            if (states.mnCollectionCopyValue || states.mnCollectionCopyMultiple) {
                e.doit = false;
                if ((e.stateMask & SWT.SHIFT) > 0) {
                    controller.copyDocumentsToClipboard();
                } else if ((e.stateMask & SWT.ALT) > 0) {
                    controller.copySelectionToClipboard(CopyFormat.FIELD);
                } else {
                    controller.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
                }
            }
        } else if (e.keyCode == 'c' && (e.stateMask & SWT.ALT) > 0 && (e.stateMask & SWT.SHIFT) > 0) {
            // Reached only without MOD1, because any MOD1+C press is taken by the branch above;
            // Alt+Shift+C copies in VALUE format.
            if (states.mnCollectionCopyValue) {
                e.doit = false;
                controller.copySelectionToClipboard(CopyFormat.VALUE);
            }
        } else if (e.keyCode == SWT.DEL) {
            // Shift+Del deletes the whole document. Plain Del prefers removing an array element,
            // then a field, then multiple items, depending on which state is set.
            if ((e.stateMask & SWT.SHIFT) > 0) {
                if (states.mnCollectionDeleteDoc) {
                    e.doit = false;
                    controller.deleteDocument();
                }
            } else {
                if (states.mnCollectionRemoveElement) {
                    e.doit = false;
                    controller.removeField();
                } else if (states.mnCollectionRemoveField) {
                    e.doit = false;
                    controller.removeField();
                } else if (states.mnCollectionRemoveMultiple) {
                    e.doit = false;
                    controller.removeMultipleItems();
                }
            }

            // document menu:
        } else if (e.keyCode == 'j' && (e.stateMask & SWT.MOD1) > 0) {
            if (states.mnCollectionEditJSON) {
                e.doit = false;
                controller.editDocumentJson();
            }
        } else if (e.keyCode == 'v' && (e.stateMask & SWT.MOD1) > 0) {
            // Paste runs without any state check.
            e.doit = false;
            controller.pasteDocuments();
        } else if (e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) {
            // doit is left unchanged for MOD1+A.
            selectAll();
        } else if (e.keyCode == 'u' && (e.stateMask & SWT.MOD1) > 0) {
            e.doit = false;
            controller.showUpdateDialog(false);
        } else if (e.keyCode == SWT.F8) {
            e.doit = false;
            controller.showRemoveDialog(false);
        }

        // on Linux the right arrow expands the selected nodes (recursively with alt) and the left arrow collapses them
        if (OperatingSystem.isLinux()) {
            // Runs after the chain above whatever it matched. Right expands one level, or every
            // level with Alt, and Left always collapses one level.
            if (e.keyCode == SWT.ARROW_RIGHT) {
                e.doit = false;
                if ((e.stateMask & SWT.ALT) > 0) {
                    expandItems(true, true);
                } else {
                    expandItems(true, false);
                }
            } else if (e.keyCode == SWT.ARROW_LEFT) {
                e.doit = false;
                expandItems(false, false);
            }
        }
    }

    /**
     * Builds enablement flags from the selection. More than one item enables only the bulk
     * actions, while zero or one item checks the single field. For example, a selected plain field
     * that is not an array element enables remove, rename, edit value and copy. Selecting the id
     * field returns early, so its expand and collapse flags stay false.
     */
    DocsView.MenuItemStates determineMenuItemStates() {
        final DocsView.MenuItemStates states = new DocsView.MenuItemStates();
        final TreeItem[] selItems = tree.getSelection();
        if (selItems == null) {
            return states;
        }
        // Export is enabled whenever the tree has any top-level item, independent of the
        // selection.
        states.mnCollectionExportDocs = tree.getItemCount() > 0;
        if (selItems.length > 1) {
            states.mnCollectionRefresh = true;
            states.mnCollectionRemoveMultiple = true;
            states.mnCollectionCopyMultiple = true;
        } else {
            // Also reached with an empty selection. Then selectedField is null and only refresh,
            // add document and add key are enabled.
            final Field selectedField = getSelectedField();
            states.mnCollectionRefresh = true;
            states.mnCollectionAddDoc = true;
            if (selectedField != null) {
                states.mnCollectionRefreshDoc = true;
                states.mnCollectionDeleteDoc = true;
                states.mnCollectionEditJSON = true;
                states.mnCollectionCopyValue = true;
            }

            // A null field is not an ArrayField, so an empty selection enables add key.
            if (selectedField instanceof ArrayField) {
                states.mnCollectionAddElement = true;
            } else {
                states.mnCollectionAddKey = true;
            }

            if (selectedField != null) {
                // A document is always removable. A non-document field named like the id field
                // returns before the remove, rename, edit and follow flags are set.
                if (selectedField instanceof Document) {
                    states.mnCollectionRemoveField = true;
                } else {
                    if (selectedField.getName().equals(valueConverter.idFieldName())) {
                        // no edit/remove option for the _id field name and value:
                        return states;
                    }
                }

                // An array element can be removed only when its parent is an ArrayField and cannot
                // be renamed. Any other field can be removed and renamed.
                if (selectedField.isArrayElement()) {
                    final Field parent = selectedField.getParent();
                    if (parent != null && parent instanceof ArrayField) {
                        states.mnCollectionRemoveElement = true;
                    }
                } else {
                    states.mnCollectionRemoveField = true;
                    states.mnCollectionRenameKey = true;
                }
                states.mnCollectionEditValue = !(selectedField instanceof Document);
                // Follow-id is offered only for OBJECT_ID and DBREF values.
                states.mnCollectionFollowId = selectedField.getType() == FieldType.OBJECT_ID || selectedField.getType() == FieldType.DBREF;
            }
        }

        // Scans every selected item and stops early once all three flags are true. For example,
        // one expanded and one collapsed container set collapse, expand and recursive expand.
        for (final TreeItem treeItem : selItems) {
            if (states.mnExpand && states.mnExpandRecursive && states.mnCollapse) {
                break;
            }
            if (treeItem.getData() instanceof ContainerField) {
                states.mnExpandRecursive = true;
                if (treeItem.getExpanded()) {
                    states.mnCollapse = true;
                } else {
                    states.mnExpand = true;
                }
            }
        }
        return states;
    }

    /**
     * Expand the selected items in the specified direction.
     *
     * @param expand    true, to expand; false, to collapse.
     * @param recursive true, if the expansion should be recursive.
     */
    public void expandItems(final boolean expand, final boolean recursive) {
        // Collapse always closes a single level and ignores recursive. Expand opens one level, or
        // all levels when recursive is true.
        final TreeItem[] selItems = tree.getSelection();
        if (selItems == null) {
            return;
        }

        for (final TreeItem item : selItems) {
            if (expand) {
                treeViewer.expandToLevel(item.getData(), recursive ? TreeViewer.ALL_LEVELS : 1);
            } else {
                treeViewer.collapseToLevel(item.getData(), 1);
            }
        }
    }

    public Tree getTree() {
        return tree;
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    /**
     * Register and handle focus changes in this view.
     *
     * @param listener the FocusListener.
     */
    public void registerFocusListener(final FocusListener listener) {
        tree.addFocusListener(listener);
    }

    public Menu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Register for menu-related events.
     *
     * @param listener the MenuListener.
     */
    public void registerPopupMenuListener(final MenuListener listener) {
        popupMenu.addMenuListener(listener);
    }

    /**
     * Set whether keys should be sorted alphabetically.
     *
     * @param alphabetical true, if the keys should be sorted alphabetically.
     */
    public void setSortKeys(final boolean alphabetical) {
        // Clearing the input and setting it back makes the viewer rebuild every item from the
        // content provider with the new order.
        contentProvider.setSortKeys(alphabetical);
        final Object input = treeViewer.getInput();
        treeViewer.setInput(null);
        treeViewer.setInput(input);
    }

    public boolean isSortKeys() {
        return contentProvider.isSortKeys();
    }

    /**
     * Show the specified documents.
     *
     * @param docs the documents.
     */
    void showDocuments(final DocsContainer docs) {
        // A visible container is wrapped in a one-element list and used as the input. Otherwise
        // the container itself becomes the input.
        this.docsContainer = docs;
        if (docs.isVisible()) {
            final List<DocsContainer> wrapper = new ArrayList<DocsContainer>();
            wrapper.add(docs);
            treeViewer.setInput(wrapper);
        } else {
            treeViewer.setInput(docs);
        }
        // Expands the first document only when the auto-expand property is set and the container
        // is not empty.
        if (AppProperties.INSTANCE.isAutoExpandFirstDoc() && docs.size() > 0) {
            treeViewer.setExpandedState(docs.getFirst(), true);
        }
    }

    @Override
    public void dispose() {
        // Each font made in the constructor holds a native resource and is released here before
        // the widget itself is disposed.
        if (fontBoldItalic != null) {
            fontBoldItalic.dispose();
        }
        if (fontBold != null) {
            fontBold.dispose();
        }
        if (fontFalsePos != null) {
            fontFalsePos.dispose();
        }
        if (fontLoading != null) {
            fontLoading.dispose();
        }
        super.dispose();
    }

    /**
     * Update the tree display according to the specified field.
     *
     * @param field the field object.
     */
    public void updateField(final Field field) {
        // Updates only the labels of this field's item, and a null property list means all of
        // them. Its children are not read again.
        treeViewer.update(field, null);
    }

    public void refreshField(final Field field) {
        // Reads the field's children again, and true also updates the labels of the existing
        // items.
        treeViewer.refresh(field, true);
    }

    /**
     * Notify that the documents change externally.
     *
     * @param focus the document to focus on, or null.
     */
    public void docsContainerChanged(final Document focus) {
        // Refreshes the whole container, then selects the focus document and reveals it. The
        // controller is not notified here.
        treeViewer.refresh(docsContainer, true);
        if (focus != null) {
            final StructuredSelection sel = new StructuredSelection(focus);
            treeViewer.setSelection(sel, true);
        }
    }

    /**
     * Select all documents.
     */
    public void selectAll() {
        // Selects the top-level documents only, not nested fields, and notifies the controller
        // because setSelection raises no SWT selection event.
        final StructuredSelection all = new StructuredSelection(docsContainer.getDocuments());
        treeViewer.setSelection(all, true);
        controller.selectionChanged();
    }

    /**
     * Set the selection to the specified field.
     *
     * @param field the field.
     */
    public void setSelection(final Field field) {
        final StructuredSelection sel = new StructuredSelection(field);
        treeViewer.setSelection(sel, true);
        controller.selectionChanged();
    }

    /**
     * Set the selection to the fieldList field
     *
     * @param root      the root.
     * @param fieldList the fieldList, or null to select the root field.
     */
    public void setSelection(final Field root, final List<Field> fieldList) {
        // A null list selects root and notifies the controller. Otherwise the names in fieldList
        // are looked up one after another starting at root, the walk stops at the first missing
        // name and the controller is not notified. For example, root with the list a, b where b is
        // missing selects the path root, a.
        if (fieldList == null) {
            setSelection(root);
            return;
        }
        Field cur = root;
        final List<Field> restoreFieldPath = new ArrayList<>();
        restoreFieldPath.add(cur);
        for (Field field : fieldList) {
            cur = cur.getField(field.getName());
            if (cur == null) {
                break;
            }
            restoreFieldPath.add(cur);
        }
        treeViewer.setSelection(new TreeSelection(new TreePath(restoreFieldPath.toArray())), true);
    }

    /**
     * Refresh the specified document display.
     * If the selected field belongs to the document, its path is selected and expanded again
     * in the refreshed document; otherwise the refreshed document is expanded.
     *
     * @param doc        the doc.
     * @param refreshDoc the refreshed document.
     */
    public void documentRefreshed(final Document doc, final Document refreshDoc) {
        // remember the path of the selected field:
        final Field field = getSelectedField();
        // If the selected field belongs to doc, each name on its old field path is looked up in
        // refreshDoc, and the walk stops at the first missing one. For example, a selected doc.a.b
        // whose b was dropped becomes the path refreshDoc, a.
        TreePath restoreTreePath = null;
        if (field != null && field.getDocRoot() == doc) {
            final List<Field> fieldPath = field.getFieldPath();
            Field curr = refreshDoc;
            final ArrayList<Field> restoreFieldPath = new ArrayList<Field>();
            restoreFieldPath.add(curr);
            for (final Field oldField : fieldPath) {
                curr = curr.getField(oldField.getName());
                if (curr == null) {
                    break;
                }
                restoreFieldPath.add(curr);
            }
            restoreTreePath = new TreePath(restoreFieldPath.toArray());
        }

        // The old document is collapsed before the refresh, then docsContainerChanged selects
        // refreshDoc. That selection is replaced below when a path was restored.
        treeViewer.setExpandedState(doc, false);
        docsContainerChanged(refreshDoc);

        if (restoreTreePath != null) {
            final TreeSelection treeSelection = new TreeSelection(restoreTreePath);
            treeViewer.setSelection(treeSelection, true);
            // Selects and expands the restored path. With no path, only the refreshed document is
            // expanded.
            treeViewer.setExpandedState(restoreTreePath, true);
        } else {
            treeViewer.setExpandedState(refreshDoc, true);
        }
    }

    /**
     * Returns the selected field or null if none.
     *
     * @return the selected field.
     */
    public Field getSelectedField() {
        // Only the first selected item counts, and item data that is not a Field gives null.
        final TreeItem[] selItems = tree.getSelection();
        if (selItems == null || selItems.length < 1) {
            return null;
        }
        if (!(selItems[0].getData() instanceof Field)) {
            return null;
        }
        return (Field) selItems[0].getData();
    }

    /**
     * Return the selected documents.
     *
     * @return the selection.
     */
    public List<Document> getSelectedDocuments() {
        // The LinkedHashSet removes duplicates and keeps first-seen order. For example, two fields
        // of document A plus one field of document B give the list A, B. Fields without a root
        // document are skipped.
        final LinkedHashSet<Document> uniqueSelDocs = new LinkedHashSet<>();
        final ArrayList<Document> selectedDocs = new ArrayList<Document>();
        final TreeItem[] selItems = tree.getSelection();
        if (selItems == null) {
            return selectedDocs;
        }
        Document doc;
        for (int i = 0; i < selItems.length; i++) {
            if (selItems[i].getData() instanceof Field) {
                doc = ((Field) selItems[i].getData()).getDocRoot();
                if (doc != null && !uniqueSelDocs.contains(doc)) {
                    uniqueSelDocs.add(doc);
                }
            }
        }
        for (final Document sel : uniqueSelDocs) {
            selectedDocs.add(sel);
        }
        return selectedDocs;
    }

    /**
     * Return the selected fields.
     *
     * @return the selection.
     */
    public List<Field> getSelectedFields() {
        // Items whose data is not a Field are skipped, so the list can be shorter than the
        // selection count.
        final ArrayList<Field> selFields = new ArrayList<Field>();
        final TreeItem[] selItems = tree.getSelection();
        if (selItems == null) {
            return selFields;
        }
        for (int i = 0; i < selItems.length; i++) {
            if (selItems[i].getData() instanceof Field) {
                selFields.add((Field) selItems[i].getData());
            }
        }
        return selFields;
    }

    public int getSelectionCount() {
        return tree.getSelectionCount();
    }

    public boolean isReady() {
        // False once either this composite or its tree is null or disposed.
        return !SwtUtils.isNullOrDisposed(this) && !SwtUtils.isNullOrDisposed(tree);
    }

    /**
     * Passes the edit straight to the controller without touching the tree; the tree is updated
     * only if the controller does it.
     */
    public void updateFieldValue(final Field field, FieldType newType, Object newValue) {
        controller.updateFieldValue(field, newType, newValue);
    }

    /**
     * Passes the rename straight to the controller without touching the tree.
     */
    public void updateFieldName(final Field field, final String newName) {
        controller.updateFieldName(field, newName);
    }

    public DocsContainer getDocsContainer() {
        return docsContainer;
    }

    public TreeViewerColumn getKeyColumn() {
        return tvKeyColumn;
    }

    public TreeViewerColumn getValueColumn() {
        return tvValueColumn;
    }

    public TreeViewerColumn getTypeColumn() {
        return tvTypeColumn;
    }

    public KeyListener getProcessKeyShortcutsListener() {
        return processKeyShortcutsListener;
    }

    public boolean isAttemptAltExpandCollapseOnWindows() {
        return attemptAltExpandCollapseOnWindows;
    }

    public void setAttemptAltExpandCollapseOnWindows(boolean attemptAltExpandCollapseOnWindows) {
        this.attemptAltExpandCollapseOnWindows = attemptAltExpandCollapseOnWindows;
    }
}
