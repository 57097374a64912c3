package com.welrifen.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.Random;

/**
 * The outline is stored relative to its bounding box, with its top-left at (0, 0). _x1/_y1 place
 * it on the map.
 */
public class Landmass
{	
	/** Points of the island */
	private GeneralPath _path;

	/** Area of inland. */
	private Area _inland;

	/** Area of beach. */
	private Area _beach;

	/* Top left corner. */
	private float _x1;
	private float _y1;

	/* Bottom right corner. */
	private float _x2;
	private float _y2;

	/** Coordinate pairs for palm leaves, used when decorating the island with trees. */
	float[] _xyLeaf = new float[] {-14, -10, -3, -23, 15, -22, 24, -9, 13, -15, 4, -13, 0, -16};
	
	/** Tree shapes, trunk and leaves alternating. */
	private GeneralPath[] _trees = null;
	
	/** Stroke, which is used to calculate beach size. */
	private static final Stroke STROKE_BEACH = new BasicStroke(50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/** Stroke, which is used to clip inland from the beach. */
	private static final Stroke STROKE_CLIP = new BasicStroke(46, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/**
	 * Draws landmass on the canvas.
	 * 
	 * @param g subject graphics
	 * @param x position of the landmass, x-component
	 * @param y position of the landmass, y-component
	 * @param outline outlines the object to make them visible on the radar
	 * @param colors color palette
	 */
	public void draw(Graphics2D g, float x, float y, boolean outline, ColorPalette colors)
	{
		// A landmass built with no points has no path, and it is neither drawn nor hit.
		if(_path == null)
			return;

		/* Move to the island's top left corner. */
		float islandX = x + _x1;
		float islandY = y + _y1;
		g.translate(islandX, islandY);

		/* Outline the land mass. */
		if(outline)
		{
			g.setColor(Color.DARK_GRAY);
			g.fill(_path);
		}
		else
		{
            int i;

            /* Draw the island */
			g.setColor(colors.getColor(ColorPalette.COLOR_INLAND));
			// Inland is filled first so the beach band covers the seam where the two areas
			// overlap.
			g.fill(_inland);

			/* Draw the beach. */
			GraphicsUtils.enableInterpolation(g);
			g.setColor(colors.getColor(ColorPalette.COLOR_BEACH));		
			g.fill(_beach);

			/* Draw trees on the island. */
			for(i = 0; i < _trees.length; i += 2)
            {
				// Slots stay null where a random spot failed the inland test. A trunk at i always
				// has its leaves at i + 1.
				if (_trees[i] == null)
					continue;
				g.setColor(colors.getColor(ColorPalette.COLOR_TREES));
				g.fill(_trees[i]);
				g.setColor(colors.getColor(ColorPalette.COLOR_LEAVES));
				g.fill(_trees[i + 1]);
            }
			GraphicsUtils.disableInterpolation(g);			
		}
		
		/* Return the transformations applied. */
		g.translate(-islandX, -islandY);
	}

	/**
	 * Builds trees and places them on the island. One tree "costs" 10000.
	 */
	private void decorateIsland()
	{
		// Unseeded, so tree placement differs each time an island is built.
		Random random = new Random();  
		double topLeftX =     _path.getBounds2D().getMinX();
		double bottomRightX = _path.getBounds2D().getMaxX();
		double topLeftY =     _path.getBounds2D().getMinY();
		double bottomRightY = _path.getBounds2D().getMaxY();

		/* Squared diagonal of the island bounding box. */
		double diagonalSq = (Math.pow(bottomRightX - topLeftX, 2) + Math.pow(bottomRightY - topLeftY, 2));

		/* Number of trees on the island. */
		int howMuchTrees = 2 + (int)(random.nextDouble() * (diagonalSq / 10000.0 - 2 + 1));

		// Attempts are 2 + (int)(random * (diag² / 10000 - 1)). A 300x400 box (diag² 250000) gives
		// 2..25. Small islands push the factor negative, and truncation toward zero still gives 2.
		int count = 0;
		_trees = new GeneralPath[howMuchTrees * 2];

		/* Build the forest. */
		for(int i = 0; i < howMuchTrees * 2; i += 2)
        {
			/* Propagate some random trees. */ 
			double propX = topLeftX + (int)(random.nextDouble() * (bottomRightX - topLeftX + 1));
			double propY = topLeftY + (int)(random.nextDouble() * (bottomRightY - topLeftY + 1));

			/* Only place trees fully inland. */
			if(_inland.contains(propX, propY) && _path.contains(propX + 10, propY))
            {
				/* Tree trunk. */
				GeneralPath aTrunk = new GeneralPath(GeneralPath.WIND_NON_ZERO, 5);
				aTrunk.moveTo(0 + propX, -20 + propY);
				aTrunk.lineTo(10 + propX, -20 + propY);
				aTrunk.lineTo(10 + propX, 0 + propY);
				aTrunk.lineTo(0 + propX, 0 + propY);
				aTrunk.lineTo(0 + propX, -20 + propY);
				aTrunk.closePath();

				/* Tree leaves. */
				GeneralPath aLeaf = new GeneralPath(GeneralPath.WIND_NON_ZERO, 7);
				// count walks the 7 leaf points in _xyLeaf (14 floats) and is reset per tree.
				aLeaf.moveTo(_xyLeaf[0+count] + propX, _xyLeaf[1+count] + propY);
				count+=2;
				for(int t=1; t<7; ++t)
                {
					aLeaf.lineTo(_xyLeaf[0+count] + propX, _xyLeaf[1+count] + propY);
					count+=2;
                }
				aLeaf.closePath();
				count = 0;

				_trees[i] = aTrunk;
				_trees[i + 1] = aLeaf;
            }
        }
    }

	/**
	 * Intersection test
	 *  
	 * @param x2 rectangle x-position
	 * @param y2 rectangle y-position
	 * @param w rectangle width
	 * @param h rectangle height
	 * @return true if the rectangle intersects the island
	 */
	public boolean intersects(float x2, float y2, float w, float h)
    {
		// Map coordinates are moved into the outline's local frame, whose origin is _x1/_y1.
		if(_path == null)
			return false;
		
		/* Align the coordinates with the island transform. */
		x2 -= _x1;
		y2 -= _y1;
		
		/* Test rectangles. */
		return _path.intersects(x2, y2, w, h);
    }

	/**
	 * Initializes landmass with the defined vertices. The coordinates will be aligned around (0, 0).
	 * 
	 * @param points Coordinates of the island, contour.
	 * @param x map offset, x-component
	 * @param y map offset, y-component
	 * @param numberOfPoints number of points (number_of_points > 0)
	 */
	public Landmass(float[] points, float x, float y, int numberOfPoints)
    {
		int count;
		
		/* Empty island. */
		if(numberOfPoints < 1)
		    return;
		
		/* Calculate the bounding box. */
		_x1 = Float.POSITIVE_INFINITY;
		_y1 = Float.POSITIVE_INFINITY;		
		_x2 = Float.NEGATIVE_INFINITY;
		_y2 = Float.NEGATIVE_INFINITY;
		// points holds interleaved x,y pairs and needs at least 2 * numberOfPoints entries.
		for (count = 0; count < numberOfPoints; count++)
        {
			if(_x1 > points[count << 1])
				_x1 = points[count << 1];
			
			if(_y1 > points[(count << 1) + 1])
				_y1 = points[(count << 1) + 1];
			
			if(_x2 < points[count << 1])
				_x2 = points[count << 1];
			
			if(_y2 < points[(count << 1) + 1])
				_y2 = points[(count << 1) + 1];
        }
		
		/* Build the polygon. Coordinates should be aligned around zero. */
	    _path = new GeneralPath(GeneralPath.WIND_NON_ZERO, numberOfPoints);
	    // Shifted by the bounding box minimum so the outline starts at (0, 0). The map offset is
	    // added to _x1/_y1 only afterwards.
	    _path.moveTo(points[0] - _x1, points[1] - _y1);
	    for(count = 1; count < numberOfPoints; ++count)
        {	    	
	    	_path.lineTo(points[count << 1] - _x1, points[(count << 1) + 1] - _y1);
        }
	    
	    /* Align the bounding box coordinates with the map. */
	    _x1 += x;
	    _y1 += y;
	    _x2 += x;
	    _y2 += y;

	    /* Build paths. */
	    _path.closePath();
	    // The beach is a 25 px band inside the edge (half the 50 px stroke, clipped to the
	    // polygon). Inland stops 23 px in, so the two overlap by 2 px. The path must already be
	    // closed so the final edge gets a beach too.
	    _beach = new Area(STROKE_BEACH.createStrokedShape(_path));
		_inland = new Area(_path);
		_inland.subtract(new Area(STROKE_CLIP.createStrokedShape(_path)));
		_beach.intersect(new Area(_path));
		
		// Runs last because tree placement needs _path and _inland.
		decorateIsland();
    }	
}
