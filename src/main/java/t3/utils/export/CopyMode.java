package t3.utils.export;

/**
 * Which strategy is used when the target collection already exists.
 */
public enum CopyMode
{
	APPEND,
	TRUNCATE,
	CREATE_NEW_TARGET
}
