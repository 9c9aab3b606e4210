package t3.utils.swt;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ColorSource;
import t3.utils.gui.ImageSource;

/**
 * Builds SWT menu entries for picking a preset or custom color. It is a static utility with no
 * instances.
 */
public class ColorPickerUtils {
	/**
	 * The "Default" entry has a null color, so the callbacks must accept null as "no explicit
	 * color".
	 */
	public static List<Pair<String, Color>> colorPresets = Arrays.asList(
			new Pair<>("Default", null),
			new Pair<>("Red", ColorSource.getColor(231, 52, 70)),
			new Pair<>("Gold", ColorSource.getColor(188, 154, 102)),
			new Pair<>("Green", ColorSource.getColor(31, 163, 86)),
			new Pair<>("Purple", ColorSource.getColor(127, 80, 142)),
			new Pair<>("Blue", ColorSource.getColor(23, 108, 214)));
	
	public static final Image ColorPickerIcon = ImageSource.getImage("/t3/utils/fc/16x16/color_swatches.png");

	/**
	 * Adds a 'Choose Color' submenu holding the color picker options.
	 * 
	 * @param parent
	 *            parent menu that will contain the submenu
	 * @param newColorCallback
	 *            called when a new color is selected via any mechanism
	 * @param preset
	 *            Optional preset for color choosers which have intermediate
	 *            color preset options (e.g. 'custom color' dialog).
	 */
	public static void addColorPickerSubmenu(Menu parent, Consumer<Color> newColorCallback, Supplier<Color> preset) {
		AccMenuItem colorsMI = new AccMenuItem(parent, SWT.CASCADE);
		colorsMI.setText("Choose Color");
		colorsMI.setImage(ColorPickerIcon);
		Menu subMenu = new Menu(parent);
		colorsMI.setMenu(subMenu);
		addColorPickerOptionsToMenu(subMenu, newColorCallback, preset);
	}

	/**
	 * Populates the color selection menu
	 * 
	 * @param menu
	 *            color selection menu
	 * @param newColorCallback
	 *            called when a new color is selected via any mechanism
	 * @param preset
	 *            Optional preset for color choosers which have intermediate
	 *            color preset options (e.g. 'custom color' dialog).
	 */
	public static void addColorPickerOptionsToMenu(Menu menu, Consumer<Color> newColorCallback, Supplier<Color> preset) {
		// Each preset becomes a push item whose tile shows its color. The tile for "Default" is
		// built from null.
		colorPresets.forEach(stringColorPair -> {
			Color color = stringColorPair.getSecond();
			AccMenuItem chooseColor = new AccMenuItem(menu, SWT.PUSH);
			chooseColor.setText(stringColorPair.getFirst());
			chooseColor.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The color is captured per item, so each listener reports its own preset.
					newColorCallback.accept(color);
				}
			});
			chooseColor.setImage(ImageSource.getColorTile(color, 10, 10));
		});
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem colorDialogMenuItem = new MenuItem(menu, SWT.PUSH);
		colorDialogMenuItem.setText("Custom Color...");
		colorDialogMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// The dialog is parented to the menu's shell so that it is modal to the window
				// that owns the menu.
				ColorDialog dlg = new ColorDialog(menu.getShell());
				// The preset supplier is called twice. It must return a stable value, or the
				// second call could yield null.
				if (preset != null && preset.get() != null) {
					dlg.setRGB(preset.get().getRGB());
				}
				RGB rgb = dlg.open();
				// open() returns null when the user cancels, and in that case no callback fires.
				if (rgb != null) {
					newColorCallback.accept(ColorSource.getColor(rgb));
				}

			}
		});
	}

	private ColorPickerUtils() {
	}

	

}
