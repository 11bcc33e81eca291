import ej.fp.FrontPanelTitleProvider;
import ej.util.Device;
import ej.util.FrontPanelTitleDevice;

/**
 * Plays the simulator's part: calls the mock's natives as the simulated application does, and
 * asks it for the title as the front panel does. The properties come from <code>-D</code>
 * options.
 */
public class MockHost {

	/**
	 * Prints the architecture name, the device ID and the front panel title token.
	 *
	 * @param args
	 *                 the length of the buffers handed to the natives; 32 when none is given.
	 */
	public static void main(String[] args) {
		int length = args.length > 0 ? Integer.parseInt(args[0]) : 32;

		byte[] buffer = new byte[length];
		Device.getArchitectureNative(buffer, length);
		int end = 0;
		while (end < length && buffer[end] != 0) {
			end++;
		}
		System.out.println("architecture: " + new String(buffer, 0, end)); //$NON-NLS-1$

		buffer = new byte[length];
		int idLength = Device.getIdNative(buffer, length);
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < idLength; i++) {
			id.append(String.format("%02x", buffer[i] & 0xff)); //$NON-NLS-1$
		}
		System.out.println("id: " + id); //$NON-NLS-1$

		FrontPanelTitleProvider frontPanel = new FrontPanelTitleDevice();
		System.out.println("title: " + frontPanel.provideFrontPanelTitleToken()); //$NON-NLS-1$
	}
}
