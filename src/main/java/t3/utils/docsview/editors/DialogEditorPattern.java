/*
 * A resizable JFace dialog that edits a java.util.regex.Pattern: setContent stores the incoming
 * pattern, createDialogArea builds a text box plus one checkbox per Pattern flag and prefills them
 * from that pattern, and okPressed compiles the text with the flags of the checked, visible boxes.
 * The checkbox map, keyed by flag constant, is shared by both stages, and the supported-flag map
 * decides which boxes are hidden so that their flags never reach the compile. A compile error
 * shows a message and keeps the dialog open. Only a successful compile closes it, after which
 * getContent returns the new pattern.
 */
package t3.utils.docsview.editors;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class DialogEditorPattern extends DialogEditor<Pattern> {

    Text textRegex;
    /**
     * Null until okPressed compiles successfully; a cancelled dialog, even after failed attempts,
     * leaves it null, so getContent then returns null.
     */
    Pattern pattern;
    /**
     * Read only while the dialog area is built, so setContent must be called before open() for the
     * editor to be prefilled.
     */
    Pattern originalPattern;
    private static final int GLOBAL_FLAG = 0x0100;

    /**
     * Keyed by the Pattern flag bit each checkbox stands for; filled in createDialogArea and read
     * again in okPressed to rebuild the flag mask.
     */
    private final Map<Integer, Button> checkboxByFlag = new HashMap<>();
    /**
     * Maps a flag bit to whether its checkbox is shown. Every key added to checkboxByFlag needs an
     * entry here, because createDialogArea unboxes the lookup result and a missing key would throw
     * a NullPointerException.
     */
    private final Map<Integer, Boolean> isSupported = new HashMap<>();

    public DialogEditorPattern(Shell parentShell, DBValueConverter dbValueConverter) {
        super(parentShell, dbValueConverter);
        // unsupported flags are hidden in the dialog and ignored when compiling
        isSupported.put(Pattern.CANON_EQ, false);
        isSupported.put(Pattern.UNIX_LINES, false);
        isSupported.put(GLOBAL_FLAG, true);
        isSupported.put(Pattern.CASE_INSENSITIVE, true);
        isSupported.put(Pattern.MULTILINE, true);
        isSupported.put(Pattern.DOTALL, true);
        isSupported.put(Pattern.LITERAL, false);
        isSupported.put(Pattern.UNICODE_CASE, false);
        isSupported.put(Pattern.COMMENTS, true);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The first computed size becomes the floor, so the resizable shell can grow but never
        // shrink below its initial layout.
        getShell().setMinimumSize(getShell().getSize());
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Set the title bar text.
        newShell.setText("Editor: Regular Expression");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

        textRegex = new Text(container, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        // The box starts about five text lines tall, and grabbing in both directions lets it take
        // the extra space when the dialog is resized.
        textRegex.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
                .hint(-1, SwtUtils.physical2LogicalY(textRegex.getLineHeight()) * 5).create());

        Group grpOptions = new Group(container, SWT.NONE);
        grpOptions.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).spacing(15, 5).create());
        grpOptions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        grpOptions.setText("Options");

        Button btnCaseInsensitive = new Button(grpOptions, SWT.CHECK);
        btnCaseInsensitive.setText("Case insensitive matching (i)");
        btnCaseInsensitive.setToolTipText(String.format("By default, case-insensitive matching assumes that only characters%n"
                + "in the US-ASCII charset are being matched. Unicode-aware%n"
                + "case-insensitive matching can be enabled by activating the%n"
                + "Unicode flag (u) in conjunction with this flag."));
        checkboxByFlag.put(Pattern.CASE_INSENSITIVE, btnCaseInsensitive);

        Button btnComments = new Button(grpOptions, SWT.CHECK);
        btnComments.setText("Permit whitespace and comments in pattern (x)");
        btnComments.setToolTipText(String.format("In this mode, whitespace is ignored, and embedded comments starting%n"
                + "with # are ignored until the end of a line."));
        checkboxByFlag.put(Pattern.COMMENTS, btnComments);

        Button btnMultiline = new Button(grpOptions, SWT.CHECK);
        btnMultiline.setText("Enable multiline mode (m)");
        btnMultiline.setToolTipText(String.format("In multiline mode the expressions ^ and $ match%n"
                + "just after or just before, respectively, a line terminator or the end of%n"
                + "the input sequence.  By default these expressions only match at the%n"
                + "beginning and the end of the entire input sequence."));
        checkboxByFlag.put(Pattern.MULTILINE, btnMultiline);

        Button btnDotAll = new Button(grpOptions, SWT.CHECK);
        btnDotAll.setText("Enable dotall mode (s)");
        btnDotAll.setToolTipText(String.format("In dotall mode, the expression . matches any character,%n"
                + "including a line terminator.  By default this expression does not match%n"
                + "line terminators."));
        checkboxByFlag.put(Pattern.DOTALL, btnDotAll);

        Button btnUnicode = new Button(grpOptions, SWT.CHECK);
        btnUnicode.setText("Enable Unicode-aware case folding (u)");
        btnUnicode.setToolTipText(String.format("When this flag is specified then case-insensitive matching, when%n"
                + "enabled by the (u) flag, is done in a manner consistent with the Unicode Standard.%n"
                + "By default, case-insensitive matching assumes that only characters%n"
                + "in the US-ASCII charset are being matched."));
        checkboxByFlag.put(Pattern.UNICODE_CASE, btnUnicode);

        Button btnUnixMode = new Button(grpOptions, SWT.CHECK);
        btnUnixMode.setText("Enable Unix lines mode (d)");
        btnUnixMode.setToolTipText(String.format("In this mode, only the \\n line terminator is recognized%n"
                + "in the behavior of . ^ and $"));
        checkboxByFlag.put(Pattern.UNIX_LINES, btnUnixMode);

        Button btnCanonEq = new Button(grpOptions, SWT.CHECK);
        btnCanonEq.setText("Enable canonical equivalence (c)");
        btnCanonEq.setToolTipText(String.format("When this flag is specified then two characters will be considered%n"
                + "to match if, and only if, their full canonical decompositions match."));
        checkboxByFlag.put(Pattern.CANON_EQ, btnCanonEq);

        Button btnLiteral = new Button(grpOptions, SWT.CHECK);
        btnLiteral.setText("Enable literal parsing of the pattern (t)");
        btnLiteral.setToolTipText(String.format("When this flag is specified then the input string that specifies%n"
                + "the pattern is treated as a sequence of literal characters.%n"
                + "Metacharacters or escape sequences in the input sequence will be%n"
                + "given no special meaning."));
        checkboxByFlag.put(Pattern.LITERAL, btnLiteral);

        //mark and hide unsupported elements
        for (Entry<Integer, Button> entry : checkboxByFlag.entrySet()) {
            if (!isSupported.get(entry.getKey())) {
                Button checkbox = entry.getValue();
                // The asterisk marks the label as unsupported, and hiding the box keeps the user
                // from toggling it.
                checkbox.setText(checkbox.getText() + "*");
                checkbox.setVisible(false);
            }
        }

        // With no content set, the text starts empty and every box unchecked.
        if (null != originalPattern) {
            textRegex.setText(originalPattern.pattern());
            int contentFlags = originalPattern.flags();
            for (Entry<Integer, Button> checkboxAndFlag : checkboxByFlag.entrySet()) {
                Button checkbox = checkboxAndFlag.getValue();
                int flag = checkboxAndFlag.getKey();
                // A box is checked when its bit is present in the pattern's flags. For flags 10
                // (CASE_INSENSITIVE 2 | MULTILINE 8), 10 & 2 = 2 checks the case box and 10 & 32 =
                // 0 leaves dotall unchecked. Hidden boxes can be checked here too.
                checkbox.setSelection((contentFlags & flag) > 0);
            }
        }

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    public void setContent(Object content) {
        // Cast without a check: content must be a Pattern or null, anything else throws
        // ClassCastException.
        originalPattern = (Pattern) content;
    }

    @Override
    protected void okPressed() {
        String regex = textRegex.getText();
        int flags = 0;

        for (Entry<Integer, Button> checkboxAndFlag : checkboxByFlag.entrySet()) {
            Button checkbox = checkboxAndFlag.getValue();
            // A hidden box may still carry a selection copied from the original pattern, so
            // visibility is tested as well and its flag is dropped. With only i and m checked, the
            // loop ORs 2 and 8 into 10.
            if (checkbox.getSelection() && checkbox.isVisible()) {
                flags |= checkboxAndFlag.getKey();
            }
        }

        try {
            // Compiling here, before super.okPressed, is what validates the input; the dialog
            // closes only once this succeeds.
            pattern = Pattern.compile(regex, flags);
        } catch (PatternSyntaxException | StringIndexOutOfBoundsException ex) {
            // PatternSyntaxException is a subclass of IllegalArgumentException, so this catch must
            // stay ahead of the next one. A StringIndexOutOfBoundsException has no description, so
            // the message body ends empty.
            MessageDialog.openError(getShell(),
                    "Parse Error",
                    String.format("The provided pattern is not valid.%n%n%s",
                            ex instanceof PatternSyntaxException ? ((PatternSyntaxException) ex).getDescription() : ""));
            // Returning without super.okPressed keeps the dialog open for correction and leaves
            // pattern unchanged.
            return;
        } catch (IllegalArgumentException iae) {
            // Pattern.compile throws IllegalArgumentException for flag bits it does not define.
            MessageDialog.openError(getShell(),
                    "Parse Error",
                    "Selected flags can't be processed.");
            return;
        }

        super.okPressed();
    }

    @Override
    public Pattern getContent() {
        return pattern;
    }

}
