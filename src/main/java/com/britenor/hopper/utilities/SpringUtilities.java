package com.britenor.hopper.utilities;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Layout helpers for containers that use a SpringLayout.
 */

class SpringUtilities {
	/**
	 * Lays out the parent's components, in the order they were added, as a grid of rows x cols
	 * cells. Each column is as wide as its widest component and each row as tall as its
	 * tallest. The parent's own size is set so that the grid fits, so pack() sizes a window to it.
	 * 
	 * @param parent
	 *            the container, whose layout must be a SpringLayout
	 * @param rows
	 *            the number of rows
	 * @param cols
	 *            the number of columns
	 * @param initialX
	 *            the distance of the grid from the parent's left edge
	 * @param initialY
	 *            the distance of the grid from the parent's top edge
	 * @param xPad
	 *            the space between columns
	 * @param yPad
	 *            the space between rows
	 */
	static void makeCompactGrid(Container parent, int rows, int cols,
			int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();
		
		Spring x = Spring.constant(initialX);
		for (int col = 0; col < cols; col++) {
			Spring width = Spring.constant(0);
			for (int row = 0; row < rows; row++) {
				width = Spring.max(width, cell(layout, parent, row, col, cols).getWidth());
			}
			for (int row = 0; row < rows; row++) {
				SpringLayout.Constraints constraints = cell(layout, parent, row, col, cols);
				constraints.setX(x);
				constraints.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}
		
		Spring y = Spring.constant(initialY);
		for (int row = 0; row < rows; row++) {
			Spring height = Spring.constant(0);
			for (int col = 0; col < cols; col++) {
				height = Spring.max(height, cell(layout, parent, row, col, cols).getHeight());
			}
			for (int col = 0; col < cols; col++) {
				SpringLayout.Constraints constraints = cell(layout, parent, row, col, cols);
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}
		
		// The parent's right and bottom edges follow the grid's last column and row.
		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
	}
	
	/*
	 * The constraints of the component in the given cell.
	 */
	private static SpringLayout.Constraints cell(SpringLayout layout, Container parent,
			int row, int col, int cols) {
		Component component = parent.getComponent(row * cols + col);
		return layout.getConstraints(component);
	}
}
