package com.np.comvigo.ui.activities;

/**
 * Interface to support the method activity.hideToolbars.
 */
public interface IToolbarsContainer {

	/**
	 * hide the toolbars of the specific activity.
	 */
	void hideToolbars();
}
