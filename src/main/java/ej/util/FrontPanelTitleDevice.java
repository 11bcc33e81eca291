package ej.util;

import ej.fp.FrontPanelTitleProvider;

/**
 * Provides a front panel title for the device on which the mock will run.
 */
public class FrontPanelTitleDevice implements FrontPanelTitleProvider {

	@Override
	public String provideFrontPanelTitleToken() {
		// The token is "<architecture>-<lowercase hex ID>".
		String archName = Device.getArchitectureName();
		final byte[] deviceId = Device.getId();
		String deviceIdStr = toStringId(deviceId, deviceId.length);
		return archName + "-" + deviceIdStr; //$NON-NLS-1$
	}

	private String toStringId(final byte[] deviceId, final int len) {
		final StringBuilder id = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// Masks to 0..255 so negative bytes print as two hex digits.
			final int v = deviceId[i] & 0xff;
			// Pads single digits, so 0x0A gives "0a".
			if (v < 0x10) {
				id.append('0');
			}
			id.append(Integer.toHexString(v));
		}

		return id.toString();
	}
}
