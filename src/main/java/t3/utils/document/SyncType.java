/*
 * Classifies how a field compares between a source and a target, and holds a background colour for
 * each class. The paired _SOURCE_SIDE and _TARGET_SIDE variants are swapped by getOtherSideType.
 * Colours are shared statics built by initColours and released by dispose. Until initColours runs,
 * getSyncColour returns null for every constant.
 */
package t3.utils.document;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public enum SyncType {
	IDENTICAL,
	SOURCE_ONLY,
	SOURCE_ONLY_SOURCE_SIDE,
	SOURCE_ONLY_TARGET_SIDE,
	TARGET_ONLY,
	TARGET_ONLY_SOURCE_SIDE,
	TARGET_ONLY_TARGET_SIDE,
	DIFFERING,
	DIFFERING_SOURCE_SIDE,
	DIFFERING_TARGET_SIDE;
	
	/**
	 * Mutable state on an enum constant, so it is global to the program. IDENTICAL is never
	 * assigned a colour and stays null.
	 */
	private Color syncColour;
	
	public static Color differingColour = null;
	public static Color sourceOnlyColour = null;
	public static Color targetOnlyColour = null;

	// sets of SyncType values
	public static final Set<SyncType> ONE_SIDE_ONLY = EnumSet.of(SOURCE_ONLY_SOURCE_SIDE, SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE, TARGET_ONLY_TARGET_SIDE);
	/**
	 * The two one-side entries whose side suffix differs from their prefix. Plain SOURCE_ONLY and
	 * TARGET_ONLY appear in neither this set nor ONE_SIDE_ONLY.
	 */
	public static final Set<SyncType> ONE_SIDE_OTHER_SIDE_ONLY = EnumSet.of(SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE);
	public static final Set<SyncType> IDENTICAL_OR_DIFFERING = EnumSet.of(IDENTICAL, DIFFERING, DIFFERING_SOURCE_SIDE, DIFFERING_TARGET_SIDE);

	public Color getSyncColour() {
		return syncColour;
	}
	
	/**
	 * Constants keep pointing at the disposed colours afterwards, so nothing should paint with
	 * them until initColours runs again.
	 */
	public static void dispose() {
		if (differingColour != null) differingColour.dispose();
		if (sourceOnlyColour != null) sourceOnlyColour.dispose();
		if (targetOnlyColour != null) targetOnlyColour.dispose();
	}

	public void setSyncColour(Color syncColour) {
		this.syncColour = syncColour;
	}


	public static void initColours (final Display display) {
		// Pale RGB tints close to white; each group of three constants below shares one instance.
		differingColour = new Color(display, 255, 255, 230);
		sourceOnlyColour = new Color(display, 230, 255, 230);
		targetOnlyColour = new Color(display, 255, 230, 230);
		
		SyncType.SOURCE_ONLY.setSyncColour(sourceOnlyColour);
		SyncType.SOURCE_ONLY_SOURCE_SIDE.setSyncColour(sourceOnlyColour);
		SyncType.SOURCE_ONLY_TARGET_SIDE.setSyncColour(sourceOnlyColour);

		SyncType.TARGET_ONLY.setSyncColour(targetOnlyColour);
		SyncType.TARGET_ONLY_SOURCE_SIDE.setSyncColour(targetOnlyColour);
		SyncType.TARGET_ONLY_TARGET_SIDE.setSyncColour(targetOnlyColour);

		SyncType.DIFFERING.setSyncColour(differingColour);
		SyncType.DIFFERING_SOURCE_SIDE.setSyncColour(differingColour);
		SyncType.DIFFERING_TARGET_SIDE.setSyncColour(differingColour);
	}

	public SyncType getOtherSideType () {

		switch (this) {
		case SOURCE_ONLY_SOURCE_SIDE:
			return SOURCE_ONLY_TARGET_SIDE;
		case SOURCE_ONLY_TARGET_SIDE:
			return SOURCE_ONLY_SOURCE_SIDE;
		case TARGET_ONLY_SOURCE_SIDE:
			return TARGET_ONLY_TARGET_SIDE;
		case TARGET_ONLY_TARGET_SIDE:
			return TARGET_ONLY_SOURCE_SIDE;
		case DIFFERING_SOURCE_SIDE:
			return DIFFERING_TARGET_SIDE;		
		case DIFFERING_TARGET_SIDE:
			return DIFFERING_SOURCE_SIDE;		
		}
		// IDENTICAL, SOURCE_ONLY, TARGET_ONLY and DIFFERING have no side and map to themselves.
		// Applying the swap twice returns the original.
		return this;
	}


}
