/*
 * Stand-in for the front panel interface of the simulator that loads the mock; that simulator
 * can't be had here. Only the member that the mock implements is written.
 */
package ej.fp;

/**
 * Gives the front panel the token of its title.
 */
public interface FrontPanelTitleProvider {

	/**
	 * Provides the token of the front panel's title.
	 *
	 * @return the title token.
	 */
	String provideFrontPanelTitleToken();
}
