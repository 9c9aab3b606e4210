package t3.utils.editors.json;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * This class divides the editor into different portions of text. Currently there are 4 kinds of partitions:
 * <ul>
 * <li>MegaShell partition - Divides each command up.
 * <li>Json - Divides up json documents enclosed in braces.
 * <li>Multiline Comment - Divides up multiline comments, such as /* comment* /
 * <li>Singleline Comment - Divides up singleline comments, such as // comment
 * </ul>
 * 
 */
public class MegaShellPartitionScanner extends RuleBasedPartitionScanner implements INestedRulesSupport {

	public final static String MULTILINE_COMMENT = "__multiline_comment";
	public final static String SINGLELINE_COMMENT = "__singleline_comment";
	public final static String COMMAND = "__command";
	public final static String JSON = "__json";

	public final static String[] PARTITION_TYPES = new String[] {
		MULTILINE_COMMENT,
		SINGLELINE_COMMENT,
		COMMAND,
		JSON
	};

	public MegaShellPartitionScanner( ) {

		IToken multiline_comment = new Token(MULTILINE_COMMENT);
		IToken singleline_comment = new Token(SINGLELINE_COMMENT);
		IToken command = new Token(COMMAND);
		IToken json = new Token(JSON);

		List<IPredicateRule> rules = new ArrayList<IPredicateRule>();

		// Comment detection rules...
		rules.add( new MultiLineRule("/**", "*/", multiline_comment, (char)0x00, true ));
		rules.add( new MultiLineRule("/*", "*/", multiline_comment, (char)0x00, true));

		// Json document detection.
		rules.add( new NestedMultiLineRule("{","}",json,(char)0x00,true));

		// Command detection.
		rules.add( new EndOfLineRule(new String(new char[]{}), command));
		rules.add( new EndOfLineRule("//", singleline_comment));

		IPredicateRule[] result= new IPredicateRule[rules.size()];
		rules.toArray(result);
		setPredicateRules(result);
	}

	@Override
	public String getScannedPartitionString() {
		try {
			String scanned = fDocument.get(fPartitionOffset, fOffset - fPartitionOffset);
			return scanned;
		} catch ( Exception e ) {
			return "";
		}
	}

}
