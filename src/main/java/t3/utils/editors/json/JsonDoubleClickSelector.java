package t3.utils.editors.json;

import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

import t3.utils.JavaScript;

/**
 * Double-click beside a bracket selects the text between it and its matching bracket; elsewhere
 * it selects the word under the caret.
 */
public class JsonDoubleClickSelector implements ITextDoubleClickStrategy {

	@Override
	public void doubleClicked(ITextViewer viewer) {
		int offset = viewer.getSelectedRange().x;
		String text = viewer.getDocument().get();
		// A bracket just before the caret is tried first, then one at the caret.
		for (int bracketIdx : new int[] { offset - 1, offset }) {
			int matchIdx = JavaScript.getMatchingBracketIdx(bracketIdx, text);
			// A negative index means there is no bracket pair there.
			if (matchIdx >= 0) {
				int start = Math.min(bracketIdx, matchIdx) + 1;
				// The brackets themselves stay out: "{ab}" clicked just after "{" selects "ab".
				viewer.setSelectedRange(start, Math.max(bracketIdx, matchIdx) - start);
				return;
			}
		}
		int start = offset;
		// Word characters are Java identifier characters, so letters, digits, "_" and "$" all
		// count.
		while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
			start--;
		}
		int end = offset;
		while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
			end++;
		}
		viewer.setSelectedRange(start, end - start);
	}
}
