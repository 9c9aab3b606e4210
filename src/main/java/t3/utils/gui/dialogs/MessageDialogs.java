package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.OperatingSystem;
import t3.utils.properties.AppProperties;

public class MessageDialogs {
	
	private MessageDialogs() {}
	
	/**
	 * Results are always indexes into the caller's option order, whatever the platform order. Null
	 * options end the list at the first null from the left.
	 */
	public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage,
		int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, String option_2,
		String option_3, String option_4, boolean highlightDefaultOption) {
			String[] buttonLabels = buildLabels(option_0_winLeftMostMacRightMost, option_1, option_2, option_3, option_4);
			int arraySize = buttonLabels.length;
			// On Mac, buttons are shown in reverse order, so option 0 sits rightmost. For example,
			// [Yes,No,Cancel] shows as [Cancel,No,Yes].
			boolean reverseLabels = OperatingSystem.isMac();
			if (reverseLabels) {
				String[] macButtonLabels = new String[arraySize];
				for (int i = 0; i < arraySize; i++) {
					macButtonLabels[i] = buttonLabels[arraySize-1-i];
				}
				buttonLabels = macButtonLabels;
			}
			
			int defaultButton = 0;
			// On Mac the default is the last slot, which holds option 0 after reversing, or -1 for
			// no default. Elsewhere option 0 is always the default, even when
			// highlightDefaultOption is false.
			if (reverseLabels) {
				if (highlightDefaultOption) 
					defaultButton = arraySize - 1;
				else
					defaultButton = -1;
			}
		MessageDialog dialog = new MessageDialog(parentShell, dialogTitle, null,
			dialogMessage, dialogImageType, buttonLabels, defaultButton);

		int dialogResult = dialog.open();
		// -1 means the dialog closed without a button, for example by Escape. It is returned
		// unmapped.
		if (-1 == dialogResult)
			return dialogResult;
		// This maps the displayed index back to the caller's index. With 3 buttons, Mac index 0
		// returns 2.
		if (reverseLabels)
			return arraySize-1 - dialogResult;
		else 
			return dialogResult;		
	}
	
	private static String[] buildLabels(String winLeftMostMacRightMost, String secondOption, String thirdOption,
			String fourthOption, String fifthOption) { 
		// The count is cut at the first null from the left. With option_1 null, later options are
		// dropped even when non-null.
		int arraySize = 5;
		if (fifthOption == null)
			arraySize = 4;
		if (fourthOption == null)
			arraySize = 3;
		if (thirdOption == null)
			arraySize = 2;
		if (secondOption == null)
			arraySize = 1;
		
		String[] buttonLabels = new String[arraySize];		
		buttonLabels[0] = winLeftMostMacRightMost;
		if (arraySize > 1) buttonLabels[1] = secondOption;
		if (arraySize > 2) buttonLabels[2] = thirdOption;
		if (arraySize > 3) buttonLabels[3] = fourthOption;
		if (arraySize > 4) buttonLabels[4] = fifthOption;
		return buttonLabels;
	}
	
	/**
	 * 
	 * @param parentShell the parent shell object used to create the new dialog window
	 * @param dialogTitle the string displayed at the top of the dialog window
	 * @param dialogMessage the string containing the message
	 * @param dialogImageType the image type of the dialog, e.g. confirmation, information, warning
	 * @param option_0_winLeftMostMacRightMost label of this option; its button position depends on OS
	 * @param option_1 label of this option; its button position depends on OS
	 * @param option_2 label of this option; its button position depends on OS
	 * @param option_3 label of this option; its button position depends on OS
	 * @param highlightDefaultOption - on Win or linux this will highlight option_0, on OS X the rightmost button
	 * @return the index of the option selected, or -1 in escape key pressed.
	 */
	public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage,
		int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, String option_2,
		String option_3, boolean highlightDefaultOption) {
			return openDialog(parentShell, dialogTitle, dialogMessage,
				dialogImageType, option_0_winLeftMostMacRightMost, option_1, option_2,
				option_3, null, highlightDefaultOption);
	}
	
	/**
	 * 
	 * @param parentShell the parent shell object used to create the new dialog window
	 * @param dialogTitle the string displayed at the top of the dialog window
	 * @param dialogMessage the string containing the message
	 * @param dialogImageType the image type of the dialog, e.g. confirmation, information, warning
	 * @param option_0_winLeftMostMacRightMost label of this option; its button position depends on OS
	 * @param option_1 label of this option; its button position depends on OS
	 * @param option_2 label of this option; its button position depends on OS
	 * @param highlightDefaultOption - on Win or linux this will highlight option_0, on OS X the rightmost button
	 * @return the index of the option selected, or -1 in escape key pressed.
	 */
	public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage,
		int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, String option_2,
		boolean highlightDefaultOption) {
			return openDialog(parentShell, dialogTitle, dialogMessage,
				dialogImageType, option_0_winLeftMostMacRightMost, option_1, option_2,
				null, null, highlightDefaultOption);
	}
	
	/**
	 * 
	 * @param parentShell the parent shell object used to create the new dialog window
	 * @param dialogTitle the string displayed at the top of the dialog window
	 * @param dialogMessage the string containing the message
	 * @param dialogImageType the image type of the dialog, e.g. confirmation, information, warning
	 * @param option_0_winLeftMostMacRightMost label of this option; its button position depends on OS
	 * @param option_1 label of this option; its button position depends on OS
	 * @param highlightDefaultOption - on Win or linux this will highlight option_0, on OS X the rightmost button
	 * @return the index of the option selected, or -1 in escape key pressed.
	 */
	public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage,
		int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, boolean highlightDefaultOption) {
			return openDialog(parentShell, dialogTitle, dialogMessage,
				dialogImageType, option_0_winLeftMostMacRightMost, option_1,
				null, null, null, highlightDefaultOption);
	}
	
	
	/**
	 * Displays dialogs which lets the user indicate whether or not they want
	 * to be asked this question again.
	 * 
	 * @param parentShell the parent shell object used to create the new dialog window
	 * @param dialogTitle the string displayed at the top of the dialog window
	 * @param dialogMessage the string containing the message
	 * @param dialogImageType the image type of the dialog, e.g. confirmation, information, warning
	 * @param dialogKey the key under which the dialog's don't ask again status is stored in the application properties
	 * @param option_0_winLeftMostMacRightMost label of this option; its button position depends on OS
	 * @param option_1 label of this option; its button position depends on OS
	 * @param option_2 label of this option; its button position depends on OS
	 * @param option_3 label of this option; its button position depends on OS
	 * @param option_4 label of this option; its button position depends on OS
	 * @param highlightDefaultOption - on Win or linux this will highlight option_0, on OS X the rightmost button
	 * @param cancelIndex - the option index that is never remembered as the don't ask again answer
	 * @return the index of the option selected
	 */
	public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage,
			int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost, String option_1, String option_2,
			String option_3, String option_4, boolean highlightDefaultOption, int cancelIndex) {
		String[] buttonLabels = buildLabels(option_0_winLeftMostMacRightMost, option_1, option_2, option_3, option_4);
		int arraySize = buttonLabels.length;
		boolean reverseLabels = OperatingSystem.isMac();
		if (reverseLabels) {
			String[] macButtonLabels = new String[arraySize];
			for (int i = 0; i < arraySize; i++) {
				macButtonLabels[i] = buttonLabels[arraySize-1-i];
			}
			buttonLabels = macButtonLabels;
		}
		
		int defaultButton = 0;
		if (reverseLabels) {
			if (highlightDefaultOption) 
				defaultButton = arraySize - 1;
			else
				defaultButton = -1;
		}
		// A stored answer of 0 or more skips the dialog entirely and is returned as-is. The lookup
		// runs after the labels are built, so that work is wasted on the early return.
		int dialogResult = AppProperties.INSTANCE.getDontAskAgainSettings().get(dialogKey);
		if (dialogResult >= 0)
			return dialogResult;
		
		DontAskAgainMessageDialog dialog = new DontAskAgainMessageDialog(parentShell, dialogTitle, null,
				dialogMessage, dialogImageType, buttonLabels, defaultButton);
		
		dialogResult = dialog.open();
		// An Escape close is never remembered and is returned before any remapping.
		if (-1 == dialogResult)
			return dialogResult;
		if (reverseLabels)
			dialogResult = arraySize-1 - dialogResult;
		
		// The stored value is the caller-order index, so it stays valid across platforms.
		// cancelIndex is never saved, which keeps a cancel from silencing the question for good.
		if (dialog.isDontAskAgain() && dialogResult != cancelIndex) {
			AppProperties.INSTANCE.getDontAskAgainSettings().set(dialogKey, dialogResult);
		}
			
		return dialogResult;
	}	
	
	public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage,
			int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost,
			boolean highlightDefaultOption) {
		// With only one option, cancelIndex -1 lets that option be remembered.
		return openDontAskAgainDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, dialogKey, option_0_winLeftMostMacRightMost, 
				null, null, null, null, highlightDefaultOption, -1);
	}
	
	public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage,
			int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost,
			String option_1, boolean highlightDefaultOption, int cancelIndex) {
		return openDontAskAgainDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, dialogKey, option_0_winLeftMostMacRightMost, 
				option_1, null, null, null, highlightDefaultOption, cancelIndex);
	}
	
	public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage,
			int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost,
			String option_1, String option_2, boolean highlightDefaultOption, int cancelIndex) {
		return openDontAskAgainDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, dialogKey, option_0_winLeftMostMacRightMost, 
				option_1, option_2, null, null, highlightDefaultOption, cancelIndex);
	}
}
