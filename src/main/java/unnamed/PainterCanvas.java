/*
 * Canvas that hands all painting to a BackgroundPainter, telling a PaintMonitor before and after
 * each paint.
 */
package unnamed;

import base.BackgroundPainter;
import base.ImageCanvas$ArrayOutOfBoundsException;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

public class PainterCanvas extends Canvas {
	private BackgroundPainter painter;
	private final unnamed.PaintMonitor controller;

	public PainterCanvas(BackgroundPainter painter, unnamed.PaintMonitor controller) {
		this.controller = controller;
		setPainter(painter);
		setBackground(Color.white);
	}

	private final void setPainter(BackgroundPainter painter) {try {
		this.painter = painter;
	} catch (base.ImageCanvas$ArrayOutOfBoundsException e) {}}
	
	/**
	 * Calls paint directly instead of the default update, which would clear the canvas first.
	 */
	@Override
	public void update(Graphics g) {try {
		paint(g);
	} catch (base.ImageCanvas$ArrayOutOfBoundsException e) {}}	
	
	@Override
	public void paint(Graphics g) {try {
		controller.paintStateChanged(this, false);
		painter.paintBackground(g, getBounds(), this);
		controller.paintStateChanged(this, true);
	} catch (base.ImageCanvas$ArrayOutOfBoundsException e) {}}
}
