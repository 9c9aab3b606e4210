/*
 * Adapts the JSON viewer setup to a command shell editor whose partitions use
 * MegaShellPartitionScanner's type names. It turns off formatting and auto-edit strategies and
 * uses an empty indent prefix. It colours comments green and runs command and JSON partitions
 * through the same syntax scanner. The implicit constructor goes through the parent's no-argument
 * constructor, so there is no assist processor and content assist stays off.
 */
package t3.utils.editors.json;

import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class MegaShellSourceViewerConfiguration extends JsonSourceViewerConfiguration {

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// Default type first, then the four shell partition types.
		String[] configuredContentTypes = new String[MegaShellPartitionScanner.PARTITION_TYPES.length+1];
		configuredContentTypes[0] = IDocument.DEFAULT_CONTENT_TYPE;
		for( int i=1; i<= MegaShellPartitionScanner.PARTITION_TYPES.length; i++) {
			configuredContentTypes[i] = MegaShellPartitionScanner.PARTITION_TYPES[i-1];
		}
		return configuredContentTypes;
	}

	@Override
	public String[] getIndentPrefixes(ISourceViewer sourceViewer,
			String contentType) {
		// A single empty prefix replaces the parent's four spaces.
		return new String[] {""};
	}

	@Override
	public IContentFormatter getContentFormatter( ISourceViewer sourceViewer ) {
		// Returning null leaves the viewer without a content formatter.
		return null;
	}

	@Override
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		return new IAutoEditStrategy[0];
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();

		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN))));
		reconciler.setDamager(dr, MegaShellPartitionScanner.SINGLELINE_COMMENT);
		reconciler.setRepairer(dr, MegaShellPartitionScanner.SINGLELINE_COMMENT);

		dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN))));
		reconciler.setDamager(dr, MegaShellPartitionScanner.MULTILINE_COMMENT);
		reconciler.setRepairer(dr, MegaShellPartitionScanner.MULTILINE_COMMENT);

		// One damager-repairer instance serves both command and JSON partitions, so both get
		// identical colouring.
		dr = new DefaultDamagerRepairer(new JsonSyntaxScanner());
		reconciler.setDamager(dr, MegaShellPartitionScanner.COMMAND);
		reconciler.setRepairer(dr, MegaShellPartitionScanner.COMMAND);

		reconciler.setDamager(dr, MegaShellPartitionScanner.JSON);
		reconciler.setRepairer(dr, MegaShellPartitionScanner.JSON);

		return reconciler;
	}

	/**
	 * Like the parent's SingleTokenScanner, it has no rules, so each partition it covers takes one
	 * attribute.
	 */
	class SingleTokenScanner extends BufferedRuleBasedScanner {
		public SingleTokenScanner(TextAttribute attribute) {
			setDefaultReturnToken(new Token(attribute));
		}
	}
}
