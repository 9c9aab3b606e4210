/*
 * Wires the JSON editor's text viewer: partition content types, colouring, formatting,
 * indentation, auto-edit, double-click handling and optional content assist. Colouring keys off
 * JsonPartitionScanner's type names. Formatting runs JsonFormattingStrategy. Content assist passes
 * the selected proposal's help JSON to the editor for InlineHelp. With the no-argument constructor
 * there is no assist processor, so content assist is off.
 */
package t3.utils.editors.json;

import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.ContentFormatter;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class JsonSourceViewerConfiguration extends SourceViewerConfiguration {

	/**
	 * Shared by every partition type; null turns content assist off.
	 */
	private final IContentAssistProcessor megaShellContentAssistProcessor;
	private final JsonEditor jsonEditor;

	public JsonSourceViewerConfiguration() {
		this(null, null);
	}

	public JsonSourceViewerConfiguration(IContentAssistProcessor megaShellContentAssistProcessor,
			JsonEditor jsonEditor) {
		this.megaShellContentAssistProcessor = megaShellContentAssistProcessor;
		this.jsonEditor = jsonEditor;
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// The default type plus the scanner's four types gives five entries, with the default
		// first.
		String[] configuredContentTypes = new String[JsonPartitionScanner.PARTITION_TYPES.length+1];
		configuredContentTypes[0] = IDocument.DEFAULT_CONTENT_TYPE;
		for( int i=1; i<= JsonPartitionScanner.PARTITION_TYPES.length; i++) {
			configuredContentTypes[i] = JsonPartitionScanner.PARTITION_TYPES[i-1];
		}
		return configuredContentTypes;
	}

	@Override
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		return new JsonDoubleClickSelector();
	}

	@Override
	public IAutoEditStrategy[] getAutoEditStrategies( ISourceViewer sourceViewer, String contentType ) {
		final IAutoEditStrategy strategy = new JsonAutoIndentStrategy();
		return new IAutoEditStrategy[]{ strategy };
	}

	@Override
	public IContentFormatter getContentFormatter(final ISourceViewer sourceViewer ) {
		final ContentFormatter cf = new ContentFormatter();
		cf.setFormattingStrategy( new JsonFormattingStrategy(), IDocument.DEFAULT_CONTENT_TYPE);
		// With partition-aware formatting off, the default-type strategy formats the whole range,
		// strings and comments included.
		cf.enablePartitionAwareFormatting(false);
		return cf;
	}

	@Override
	public String[] getIndentPrefixes(ISourceViewer sourceViewer,
			String contentType) {
		// Four spaces, the same unit JsonFormattingStrategy writes.
		return new String[] {"    "};
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();

		// Comments are dark green and strings dark yellow. SingleTokenScanner has no rules, so
		// each such partition is painted in a single colour.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN))));
		reconciler.setDamager(dr, JsonPartitionScanner.SINGLELINE_COMMENT);
		reconciler.setRepairer(dr, JsonPartitionScanner.SINGLELINE_COMMENT);

		dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN))));
		reconciler.setDamager(dr, JsonPartitionScanner.MULTILINE_COMMENT);
		reconciler.setRepairer(dr, JsonPartitionScanner.MULTILINE_COMMENT);

		dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW))));
		reconciler.setDamager(dr, JsonPartitionScanner.STRING_CLOSED);
		reconciler.setRepairer(dr, JsonPartitionScanner.STRING_CLOSED);

		// Text outside strings and comments gets token-level colouring from JsonSyntaxScanner.
		dr = new DefaultDamagerRepairer(new JsonSyntaxScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		return reconciler;
	}


	/**
	 * With no rules, every character yields the default token, so the whole partition gets the
	 * given attribute.
	 */
	class SingleTokenScanner extends BufferedRuleBasedScanner {
		public SingleTokenScanner(TextAttribute attribute) {
			setDefaultReturnToken(new Token(attribute));
		}
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		if (megaShellContentAssistProcessor == null) { return null; }
		final ContentAssistant result = new ContentAssistant();
		// Registering the same processor for every partition type lets assist work inside comments
		// and strings as well.
		result.setContentAssistProcessor(megaShellContentAssistProcessor, IDocument.DEFAULT_CONTENT_TYPE);
		result.setContentAssistProcessor(megaShellContentAssistProcessor, JsonPartitionScanner.MULTILINE_COMMENT);
		result.setContentAssistProcessor(megaShellContentAssistProcessor, JsonPartitionScanner.SINGLELINE_COMMENT);
		result.setContentAssistProcessor(megaShellContentAssistProcessor, JsonPartitionScanner.STRING_CLOSED);
		result.setContentAssistProcessor(megaShellContentAssistProcessor, JsonPartitionScanner.JSON);

		// Add the listener to update status text on the content assist dialog.
		result.addCompletionListener(new ICompletionListener() {

			@Override
			public void assistSessionStarted(ContentAssistEvent event) {
			}

			@Override
			public void assistSessionEnded(ContentAssistEvent event) {
			}

			@Override
			public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
				// If no proposal is selected, or the proposal carries the no-help marker, the
				// editor's help entry is cleared and the status line is hidden. Otherwise the
				// proposal's additional info is handed to the editor as help JSON, and the status
				// line prompts for F1.
				boolean helpIsAvailable = proposal != null && !InlineHelp.NO_HELP_AVAILABLE_TOKEN
						.equals(proposal.getAdditionalProposalInfo());
				if (helpIsAvailable) {
					jsonEditor.setHelpEntryJson(proposal.getAdditionalProposalInfo());
					result.setStatusMessage("Press F1 to view help");
					result.setStatusLineVisible(true);
				} else {
					jsonEditor.setHelpEntryJson(null);
					result.setStatusLineVisible(false);
					result.setStatusMessage("");
				}
			}
		});

		result.enableAutoActivation(true);
		// Proposals pop up automatically 200 ms after an auto-activation trigger is typed; the
		// processor supplies the triggers.
		result.setAutoActivationDelay(200);
		result.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
		result.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
		return result;
	}

}
