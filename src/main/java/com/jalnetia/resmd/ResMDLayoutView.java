package com.jalnetia.resmd;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.jalnetia.resmd.layout.LayoutView;

import java.util.UUID;

public class ResMDLayoutView extends LayoutView{
	

	private Context context;
	public CellByCoordinates topLeftCell;
	public CellByCoordinates bottomRightCell;

	public ResMDLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Returns the view whose cell top-left corner exactly equals topLeftCell's x0y0, or null if none
	 * does. The doubles are compared with ==, so cell corners must be exactly 0, 0.5 or 1.
	 */
	public UUID getTopLeftViewId(){

		setupCellCoordinates();
		for (int i = 0; i < cells.size(); i++) {

			ImageCell cell = cells.get(i);			
			if (cell.getX0() == topLeftCell.getX0y0().getX() && cell.getY0() == topLeftCell.getX0y0().getY()) {

				// Cell indices line up with getViewIdByIndex.
				return getViewIdByIndex(i);
				
			}
			
		}
		return null;
		
	}

	/**
	 * Matches only on bottomRightCell's bottom-right corner, otherwise like getTopLeftViewId.
	 */
	public UUID getBottomRightViewId(){

		setupCellCoordinates();
		for (int i = 0; i < cells.size(); i++) {

			ImageCell cell = cells.get(i);			
			if (cell.getX1() == bottomRightCell.getX1y1().getX() && cell.getY1() == bottomRightCell.getX1y1().getY()) {

				return getViewIdByIndex(i);
				
			}
			
		}
		return null;
		
	}
	
	/**
	 * Calculates the Top Left Cell and Bottom Right cell based on the number of cells
	 * and current orientation mode
	 */
	public void setupCellCoordinates(){

		// One cell targets the whole unit square for both corners. With more cells, only portrait
		// or landscape set the targets; any other orientation keeps the previous ones.
		if (cells.size() == 1) {

			topLeftCell = new CellByCoordinates(new Point(0, 0), new Point(1, 1));
			bottomRightCell = new CellByCoordinates(new Point(0, 0), new Point(1, 1));
			
		}else if (getOrientationMode() == Configuration.ORIENTATION_PORTRAIT) {

			// Portrait splits at y = 0.5: the top-left match is at (0, 0.5) and the bottom-right
			// match at (1, 0.5).
			topLeftCell = new CellByCoordinates(new Point(0, 0.5), new Point(1, 1));
			bottomRightCell = new CellByCoordinates(new Point(0, 0), new Point(1, 0.5));

		}else if (getOrientationMode() == Configuration.ORIENTATION_LANDSCAPE) {

			// Landscape splits at x = 0.5: the top-left match is at (0, 0) and the bottom-right
			// match at (1, 1).
			topLeftCell = new CellByCoordinates(new Point(0, 0), new Point(0.5, 1));
			bottomRightCell = new CellByCoordinates(new Point(0.5, 0), new Point(1, 1));

		}
		
	}

	public int getOrientationMode(){

		return context.getResources().getConfiguration().orientation;
		
	}

	/**
	 * Inner, non-static class, so each instance is tied to a layout view.
	 */
	public class CellByCoordinates {


		private Point x0y0;
		private Point x1y1;

		public CellByCoordinates(Point x0y0, Point x1y1) {

			this.x0y0 = x0y0;
			this.x1y1 = x1y1;

		}

		public Point getX0y0() {
			return x0y0;
		}

		public void setX0y0(Point x0y0) {
			this.x0y0 = x0y0;
		}

		public Point getX1y1() {
			return x1y1;
		}

		public void setX1y1(Point x1y1) {
			this.x1y1 = x1y1;
		}


	}
	
	public class Point {

		private double x;
		private double y;


		public Point(double x, double y) {

			this.x = x;
			this.y = y;

		}

		public double getX() {
			return x;
		}

		public void setX(double x) {
			this.x = x;
		}

		public double getY() {
			return y;
		}

		public void setY(double y) {
			this.y = y;
		}

	}
	


}
