/*
 * Builds five colour tokens from the default display's system colours and installs rules that are
 * tried in order at each offset: whitespace, then double- and single-quoted strings on one line
 * with backslash escapes, then NameRule, then numbers. NameRule reads a whole identifier and peeks
 * past spaces and tabs for a colon. It then leaves the scanner just after the name, so the gap and
 * the colon are scanned later.
 */
package t3.utils.editors.json;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Colours JSON and mongo shell text outside comments: strings, keys (a name before a colon),
 * numbers, the literals and the value constructors that JsonParser reads.
 */
public class JsonSyntaxScanner extends RuleBasedScanner {

	private static final Set<String> LITERALS = new HashSet<>(Arrays.asList("true", "false", "null", "undefined"));
	private static final Set<String> CONSTRUCTORS = new HashSet<>(Arrays.asList("ObjectId", "ISODate", "Date",
			"NumberLong", "NumberInt", "NumberDecimal", "BinData", "Timestamp", "function"));

	public JsonSyntaxScanner() {
		Display display = Display.getDefault();
		IToken string = new Token(new TextAttribute(display.getSystemColor(SWT.COLOR_DARK_YELLOW)));
		IToken key = new Token(new TextAttribute(display.getSystemColor(SWT.COLOR_DARK_BLUE)));
		IToken number = new Token(new TextAttribute(display.getSystemColor(SWT.COLOR_DARK_RED)));
		IToken literal = new Token(new TextAttribute(display.getSystemColor(SWT.COLOR_DARK_MAGENTA), null, SWT.BOLD));
		IToken constructor = new Token(new TextAttribute(display.getSystemColor(SWT.COLOR_DARK_CYAN), null, SWT.BOLD));

		// The first rule that returns a token wins, so a quoted key such as "a": is coloured as a
		// string; only unquoted names reach NameRule and can become keys.
		setRules(new IRule[] {
				new WhitespaceRule(Character::isWhitespace),
				new SingleLineRule("\"", "\"", string, '\\'),
				new SingleLineRule("'", "'", string, '\\'),
				new NameRule(key, literal, constructor),
				new NumberRule(number) });
	}

	/** A name is a key when a colon follows it, else a literal, a constructor or plain text, taken whole. */
	private static class NameRule implements IRule {
		private final IToken key;
		private final IToken literal;
		private final IToken constructor;
		/**
		 * A defined token with no attribute, so an ordinary name like a1 is consumed whole in the
		 * default colour and its 1 never reaches NumberRule.
		 */
		private final IToken plain = new Token(null);

		NameRule(IToken key, IToken literal, IToken constructor) {
			this.key = key;
			this.literal = literal;
			this.constructor = constructor;
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			if (c == ICharacterScanner.EOF || !Character.isJavaIdentifierStart(c)) {
				scanner.unread();
				return Token.UNDEFINED;
			}
			StringBuilder name = new StringBuilder();
			do {
				name.append((char) c);
				c = scanner.read();
			} while (c != ICharacterScanner.EOF && Character.isJavaIdentifierPart(c));
			// Counts the character that ended the name plus each space or tab read after it; for
			// "id :" the count reaches 2 with c at the colon, and both characters are unread so
			// the token ends after "id".
			int lookAhead = 1;
			while (c == ' ' || c == '\t') {
				c = scanner.read();
				lookAhead++;
			}
			for (; lookAhead > 0; lookAhead--) {
				scanner.unread();
			}
			// Checked before the two sets, so null: or Date: is coloured as a key.
			if (c == ':') {
				return key;
			}
			if (LITERALS.contains(name.toString())) {
				return literal;
			}
			return CONSTRUCTORS.contains(name.toString()) ? constructor : plain;
		}
	}
}
