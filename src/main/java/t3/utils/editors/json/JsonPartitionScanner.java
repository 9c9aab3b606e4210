package t3.utils.editors.json;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class JsonPartitionScanner extends RuleBasedPartitionScanner {

	public final static String MULTILINE_COMMENT = "__multiline_comment";
	public final static String SINGLELINE_COMMENT = "__singleline_comment";
	public final static String STRING_CLOSED = "__string_closed";
	public final static String JSON = "__json";

	public final static String[] PARTITION_TYPES = new String[] {
		MULTILINE_COMMENT,
		SINGLELINE_COMMENT,
		STRING_CLOSED,
		JSON
	};

	public JsonPartitionScanner( ) {

		IToken multiline_comment = new Token(MULTILINE_COMMENT);
		IToken singleline_comment = new Token(SINGLELINE_COMMENT);
		IToken string_closed = new Token(STRING_CLOSED);

		List<IPredicateRule> rules = new ArrayList<IPredicateRule>();

		// String detection rules...

		rules.add( new SingleLineRule("\"", "\"", string_closed, '\\'));
		// Single- and double-quoted strings share one token, must close on the same line, and
		// treat a backslash as escaping the next character.
		rules.add( new SingleLineRule("'", "'", string_closed, '\\'));

		// Comment detection rules...

		rules.add( new EndOfLineRule("//", singleline_comment));
		// A block comment left unclosed runs to the end of the document; (char)0 means the rule
		// has no escape character.
		rules.add( new MultiLineRule("/**", "*/", multiline_comment, (char)0x00, true ));
		rules.add( new MultiLineRule("/*", "*/", multiline_comment, (char)0x00, true));

		IPredicateRule[] result= new IPredicateRule[rules.size()];
		rules.toArray(result);
		setPredicateRules(result);
	}

}
