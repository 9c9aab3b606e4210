package t3.utils.syncview;

/**
 * These have multiple usages in this package-<br>
 * They can act as "Locations" to represent Source or Target<br>
 * They can also be doubled up to indicate Table Columns, for example<br>
 * Split panes will "sync" to the location of the selected table above them
 */
public enum SyncLocation {
    SOURCE,
    TARGET;

    /**
     * With two constants, every value other than TARGET maps to TARGET, so SOURCE gives TARGET and
     * TARGET gives SOURCE.
     */
    public SyncLocation getOppositeLocation() {
        if (this.equals(TARGET)) {
            return SOURCE;
        } else {
            return TARGET;
        }
    }

}
