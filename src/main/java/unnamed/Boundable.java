package unnamed;

import java.awt.Dimension;

/**
 * Something that a layout can position and size.
 */
public interface Boundable
{

	/**
	 * Sets the position and size.
	 * 
	 * @return returns whether layout was changed
	 */
	public boolean setBounds(int x, int y, int width, int height);

	/**
	 * Returns the preferred width and height
	 */
	public Dimension getPreferredSize();

	/**
	 * Returns width
	 */
	public int getWidth();

	/**
	 * Returns height
	 */
	public int getHeight();

	/**
	 * Returns the current x position
	 */
	public int getX();

	/**
	 * Returns the current y position
	 */
	public int getY();

}
