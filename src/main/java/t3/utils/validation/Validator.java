/*
 * Parses an SWT text field's content as an int and returns it. If the text is not a number, the
 * field is rewritten to the default. If a bound is given and the number falls outside it, the
 * field is rewritten to that bound.
 */
package t3.utils.validation;

import org.eclipse.swt.widgets.Text;

public class Validator {
    public static int checkIntegerInput(Text txt, int defVal) {
        String s = txt.getText();
        int val = defVal;
        // Not checking upper bound nor lower bound explicitly
        try {
            val  = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            // Blank or non-numeric input, including numbers beyond int range, resets the field,
            // and defVal is returned.
            txt.setText(String.valueOf(defVal));
        }
        return val;
    }

    public static int checkIntegerInput(Text txt, int defVal, int maxVal) {
        String s = txt.getText();
        int val = defVal;
        // Not checking lower bound explicitly
        try {
            val = Integer.parseInt(s);
            // For example, with maxVal 10 the input "15" makes the field show "10", but 15 is
            // still returned because val is not reassigned.
            if (val > maxVal) {
                txt.setText(String.valueOf(maxVal));
            }
        } catch (NumberFormatException ex) {
            txt.setText(String.valueOf(defVal));
        }
        return val;
    }


    public static int checkIntegerInput(Text txt, int defVal, int minVal, int maxVal) {
        String s = txt.getText();
        int val = defVal;
        try {
            val = Integer.parseInt(s);
            if (val > maxVal) {
                txt.setText(String.valueOf(maxVal));
            } else if (val < minVal){
                txt.setText(String.valueOf(minVal));
            }
        } catch (NumberFormatException ex) {
            txt.setText(String.valueOf(defVal));
        }
        return val;
    }
}
