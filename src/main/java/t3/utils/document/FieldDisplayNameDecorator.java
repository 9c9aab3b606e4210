package t3.utils.document;

/**
 * Interface for return a (human-readable) name for use in displays (eg: tables and tree views)
 * instead of the plain {@link Field#getName()}.
 */
@FunctionalInterface
public interface FieldDisplayNameDecorator {
	/**
	 * Returns the display string that should be used instead of the field name
	 * @return
	 */
	String getHumanReadableDisplayString();
}
