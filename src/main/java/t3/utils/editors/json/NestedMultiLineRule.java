package t3.utils.editors.json;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;

/**
 * A multi-line rule whose end sequence closes it only once every start sequence inside it has
 * been closed too, so a whole block with nested braces is one partition. The text already scanned
 * in the partition, read through INestedRulesSupport, gives the depth to start from.
 */
public class NestedMultiLineRule extends MultiLineRule {

	public NestedMultiLineRule(String startSequence, String endSequence, IToken token, char escapeCharacter, boolean breaksOnEOF) {
		super(startSequence, endSequence, token, escapeCharacter, breaksOnEOF);
	}

	@Override
	protected boolean endSequenceDetected(ICharacterScanner scanner) {
		// When scanning resumes inside a partition, the depth is the starts minus the ends already
		// scanned. Example: "{ a: { b" gives 2.
		int depth = 0;
		if (scanner instanceof INestedRulesSupport) {
			String scanned = ((INestedRulesSupport) scanner).getScannedPartitionString();
			depth = count(scanned, fStartSequence) - count(scanned, fEndSequence);
		}
		// Otherwise only the start that opened this rule is open.
		if (depth <= 0) {
			depth = 1;
		}
		int readCount = 0;
		int c;
		while ((c = scanner.read()) != ICharacterScanner.EOF) {
			readCount++;
			// The character after the escape is skipped, so it can neither open nor close a level.
			if (c == fEscapeCharacter) {
				scanner.read();
				readCount++;
			} else if (c == fStartSequence[0] && sequenceDetected(scanner, fStartSequence, fBreaksOnEOF)) {
				// sequenceDetected consumed the rest of the sequence, so readCount still matches
				// what must be unread.
				readCount += fStartSequence.length - 1;
				depth++;
			} else if (c == fEndSequence[0] && sequenceDetected(scanner, fEndSequence, fBreaksOnEOF)) {
				readCount += fEndSequence.length - 1;
				if (--depth == 0) {
					return true;
				}
			}
		}
		if (fBreaksOnEOF) {
			return true;
		}
		// Without an end, every character read is unread so the scanner is back where the rule
		// began.
		for (; readCount > 0; readCount--) {
			scanner.unread();
		}
		return false;
	}

	/**
	 * Counts non-overlapping occurrences, so "}}}" holds "}}" once.
	 */
	private static int count(String text, char[] sequence) {
		int n = 0;
		String s = new String(sequence);
		for (int i = text.indexOf(s); i >= 0; i = text.indexOf(s, i + s.length())) {
			n++;
		}
		return n;
	}
}
