/*
 * Stand-in for the HIL engine of the simulator that loads the mock; that engine can't be had
 * here. Only the members that the mock calls are written.
 */
package com.is2t.hil;

/**
 * Hands the content that the mock wrote back to the simulated application.
 * <p>
 * Here the application's side runs in the same process and reads the same arrays, so nothing is
 * copied: a flush only checks its range, as a copy would.
 * </p>
 */
public class HIL {

	private static final HIL INSTANCE = new HIL();

	/**
	 * Gets the engine shared by the whole mock.
	 *
	 * @return the single instance.
	 */
	public static HIL getInstance() {
		return INSTANCE;
	}

	/**
	 * Flushes a range of an array to the application.
	 *
	 * @param array
	 *                   the array written by the mock.
	 * @param offset
	 *                   the first index of the range.
	 * @param length
	 *                   the number of elements in the range.
	 * @throws IndexOutOfBoundsException
	 *                                       if the range does not lie inside the array.
	 */
	public void flushContent(byte[] array, int offset, int length) {
		if (offset < 0 || length < 0 || length > array.length - offset) {
			throw new IndexOutOfBoundsException();
		}
	}
}
