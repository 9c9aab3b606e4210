package t3.utils.swt.DTabFolder;

import java.nio.ByteBuffer;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries a TabData in a drag. The type name is made from the composite id, so a tab can only be
 * dropped into a folder of the same DTabFolderComposite.
 */
class TabTransfer extends ByteArrayTransfer {

	private final String typeName;
	private final int typeId;

	TabTransfer(String compositeId) {
		typeName = "DTabFolder.TabTransfer." + compositeId;
		// SWT returns the same id for a name already registered, so folders of one composite share
		// a type.
		typeId = registerType(typeName);
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { typeName };
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { typeId };
	}

	@Override
	protected boolean validate(Object object) {
		return object instanceof TabData;
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		// An object that is not a TabData, or an unsupported type, leaves the transfer data
		// untouched.
		if (!validate(object) || !isSupportedType(transferData)) {
			return;
		}
		TabData data = (TabData) object;
		// Two big-endian ints, folder index first, 8 bytes; nativeToJava reads them back in the
		// same order.
		super.javaToNative(ByteBuffer.allocate(8).putInt(data.sourceFolderIndex).putInt(data.sourceTabIndex).array(), transferData);
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		// Missing or short data yields no TabData and not an exception.
		if (bytes == null || bytes.length < 8) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new TabData(buffer.getInt(), buffer.getInt());
	}
}
