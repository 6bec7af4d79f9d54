package com.garribex.cavelib.carto;

/**
 * Interface for objects having a parent of class {@code Element}.
 */
interface Parentable {

	/**
	 * Gets the parent.
	 *
	 * @return the parent.
	 */
	Element getParent();

	/**
	 * Sets the parent.
	 *
	 * @param parent
	 *            the parent.
	 */
	void setParent(Element parent);

}
