package t3.utils.editors.json;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.pmw.tinylog.Logger;

/**
 * A new line keeps the indent of the line before, one unit deeper after an opening brace or
 * bracket; a closing brace or bracket typed on an empty line goes back one unit.
 */
public class JsonAutoIndentStrategy implements IAutoEditStrategy {

	private static final String INDENT_UNIT = "    ";

	@Override
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		// Only plain insertions are handled; a replaced selection, a deletion or a bad offset goes
		// through unchanged.
		if (command.offset < 0 || command.length != 0 || command.text == null) {
			return;
		}
		try {
			IRegion line = document.getLineInformationOfOffset(command.offset);
			String before = document.get(line.getOffset(), command.offset - line.getOffset());
			// indent is the leading whitespace of the text before the caret.
			String indent = before.substring(0, before.length() - before.replaceAll("^\\s+", "").length());
			if (TextUtilities.endsWith(document.getLegalLineDelimiters(), command.text) != -1) {
				String trimmed = before.trim();
				// "  {" then Enter inserts the line break, two spaces and one unit of four more.
				boolean opens = trimmed.endsWith("{") || trimmed.endsWith("[");
				command.text = command.text + indent + (opens ? INDENT_UNIT : "");
			} else if (("}".equals(command.text) || "]".equals(command.text)) && before.trim().isEmpty()) {
				// An indent shorter than one unit becomes none.
				String outdented = indent.startsWith(INDENT_UNIT) ? indent.substring(INDENT_UNIT.length()) : "";
				// The whitespace before the caret is replaced, not added to.
				command.offset = line.getOffset();
				command.length = before.length();
				command.text = outdented + command.text;
			}
		} catch (BadLocationException e) {
			Logger.error(e);
		}
	}
}
