/*
 * Tests the device mock through its natives, its cached ID and its front panel title. The
 * architecture name and ID come from system properties, and without them the ID comes from the
 * network interfaces. Every test starts from cleared properties and an empty ID cache, because
 * both are process-wide state and one test's values would otherwise leak into the next.
 */
package ej.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the device mock through its native callbacks and its front panel title.
 */
public class DeviceTest {

	/**
	 * The bytes the tests expect at the end of any ID built from the network interfaces, whatever
	 * its length.
	 */
	private static final byte[] PATTERN = { 0x19, 0x66 };

	private Properties saved;

	/** Starts each test with none of the mock's properties and an empty ID cache. */
	@Before
	public void clearProperties() {
		// Cloning the properties lets the teardown put back any values that a test sets or clears.
		this.saved = (Properties) System.getProperties().clone();
		System.clearProperty(Device.PROPERTY_ARCHITECTURE_NAME);
		System.clearProperty(Device.PROPERTY_ID);
		System.clearProperty(Device.PROPERTY_ID_LENGTH);
		// The ID cache is static, so an ID computed by an earlier test would otherwise be returned
		// here.
		Device.cleanDeviceIdCache();
	}

	/** Restores the properties and empties the ID cache. */
	@After
	public void restoreProperties() {
		System.setProperties(this.saved);
		Device.cleanDeviceIdCache();
	}

	@Test
	public void architectureNativeWritesTheNameAndATerminator() {
		byte[] buffer = new byte[32];
		assertTrue(Device.getArchitectureNative(buffer, buffer.length));
		assertEquals("VirtualDevice", name(buffer)); //$NON-NLS-1$

		System.setProperty(Device.PROPERTY_ARCHITECTURE_NAME, "H3"); //$NON-NLS-1$
		// Filling the buffer with 'x' makes the name check pass only if the native writes its own
		// zero terminator.
		Arrays.fill(buffer, (byte) 'x');
		assertTrue(Device.getArchitectureNative(buffer, buffer.length));
		assertEquals("H3", name(buffer)); //$NON-NLS-1$
	}

	@Test
	public void architectureIsCutToMaxLength() {
		byte[] buffer = new byte[8];
		assertTrue(Device.getArchitectureNative(buffer, buffer.length));
		// An 8-byte buffer holds the seven letters "Virtual" plus the terminator, while
		// getArchitecture reports 8 for the same limit.
		assertEquals("Virtual", name(buffer)); //$NON-NLS-1$
		assertEquals(8, Device.getArchitecture(buffer, 8));

		byte[] untouched = new byte[] { 'x' };
		// With a limit of zero nothing is written, so the 'x' survives, and the native still
		// returns true.
		assertEquals(0, Device.getArchitecture(untouched, 0));
		assertTrue(Device.getArchitectureNative(untouched, 0));
		assertArrayEquals(new byte[] { 'x' }, untouched);
	}

	@Test
	public void idNativeWritesTheHexProperty() {
		System.setProperty(Device.PROPERTY_ID, "AABBCCDD"); //$NON-NLS-1$
		byte[] buffer = new byte[8];
		assertEquals(4, Device.getIdNative(buffer, buffer.length));
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, 0, 0, 0, 0 }, buffer);

		buffer = new byte[8];
		// A limit of 2 stops after 0xAA and 0xBB, and the rest of the buffer stays zero.
		assertEquals(2, Device.getIdNative(buffer, 2));
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, 0, 0, 0, 0, 0, 0 }, buffer);
	}

	@Test
	public void idPropertyOfOddLengthOrNotHex() {
		System.setProperty(Device.PROPERTY_ID, "ABC"); //$NON-NLS-1$
		// An odd-length hex string is read as if it had a leading zero, so "ABC" gives 0x0A and
		// 0xBC.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, Device.getId());

		System.clearProperty(Device.PROPERTY_ID);
		Device.cleanDeviceIdCache();
		byte[] fromInterfaces = Device.getId();
		System.setProperty(Device.PROPERTY_ID, "AABBXY"); //$NON-NLS-1$
		Device.cleanDeviceIdCache();
		byte[] fallback = Device.getId();
		// A value that is not hex falls back to the interface ID, with equal content but in a new
		// array.
		assertNotSame(fromInterfaces, fallback);
		assertArrayEquals(fromInterfaces, fallback);
	}

	@Test
	public void idFromInterfacesEndsWithThePattern() {
		byte[] id = Device.getId();
		assertTrue(id.length >= PATTERN.length);
		assertArrayEquals(PATTERN, Arrays.copyOfRange(id, id.length - PATTERN.length, id.length));
	}

	@Test
	public void idLengthCutsOrRepeatsTheIdFromInterfaces() {
		int natural = Device.getId().length;

		System.setProperty(Device.PROPERTY_ID_LENGTH, "64"); //$NON-NLS-1$
		Device.cleanDeviceIdCache();
		byte[] id = Device.getId();
		assertEquals(64, id.length);
		// With a length of 64, the bytes past the natural length repeat the ID from its start, and
		// the last two are the pattern.
		for (int i = natural; i < id.length - PATTERN.length; i++) {
			assertEquals(id[i - natural], id[i]);
		}
		assertArrayEquals(PATTERN, Arrays.copyOfRange(id, 62, 64));

		System.setProperty(Device.PROPERTY_ID_LENGTH, "3"); //$NON-NLS-1$
		Device.cleanDeviceIdCache();
		id = Device.getId();
		assertEquals(3, id.length);
		assertArrayEquals(PATTERN, Arrays.copyOfRange(id, 1, 3));

		// A length of 3 keeps one ID byte before the pattern, but a length of 1 still yields both
		// pattern bytes.
		System.setProperty(Device.PROPERTY_ID_LENGTH, "1"); //$NON-NLS-1$
		Device.cleanDeviceIdCache();
		assertArrayEquals(PATTERN, Device.getId());
	}

	@Test
	public void cacheKeepsTheIdUntilCleaned() {
		System.setProperty(Device.PROPERTY_ID, "AABB"); //$NON-NLS-1$
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, Device.getId());
		System.setProperty(Device.PROPERTY_ID, "CCDD"); //$NON-NLS-1$
		// The changed property has no effect until the cache is cleaned.
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, Device.getId());
		Device.cleanDeviceIdCache();
		assertArrayEquals(new byte[] { (byte) 0xCC, (byte) 0xDD }, Device.getId());
	}

	@Test
	public void frontPanelTitleIsArchitectureAndLowercaseHexId() {
		System.setProperty(Device.PROPERTY_ARCHITECTURE_NAME, "H3"); //$NON-NLS-1$
		System.setProperty(Device.PROPERTY_ID, "0AFF"); //$NON-NLS-1$
		// The title joins the architecture and the lowercase hex ID with a hyphen, so "0AFF"
		// becomes "0aff".
		assertEquals("H3-0aff", new FrontPanelTitleDevice().provideFrontPanelTitleToken()); //$NON-NLS-1$
	}

	private static String name(byte[] buffer) {
		int end = 0;
		// The scan stops at the first zero byte, as the native's terminator marks the end of the
		// name.
		while (buffer[end] != 0) {
			end++;
		}
		return new String(buffer, 0, end);
	}
}
