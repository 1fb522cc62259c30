package unnamed;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.BitSet;

/**
 * A grid over an image with one cell per pixel, row by row; a cell is set where the pixel is not
 * fully transparent.
 */
public class TileGrid {
	private final int columns;
	private final int rows;
	private final BitSet cells;

	/**
	 * The image must be loaded, so that its size is known.
	 */
	public TileGrid(Image image) {
		// At least 1 each: getWidth and getHeight give -1 while the size is unknown, and a
		// BufferedImage needs positive sizes.
		columns = Math.max(1, image.getWidth(null));
		rows = Math.max(1, image.getHeight(null));
		BufferedImage bi = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_ARGB);
		bi.getGraphics().drawImage(image, 0, 0, null);
		cells = new BitSet(columns * rows);
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < columns; x++)
				if ((bi.getRGB(x, y) >>> 24) != 0) cells.set(y * columns + x);
		bi.flush();
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getCellCount() {
		return columns * rows;
	}

	public boolean isCellSet(int index) {
		return cells.get(index);
	}
}
