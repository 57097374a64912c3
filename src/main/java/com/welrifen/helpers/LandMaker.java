/*
 * A Swing window for tracing a landmass outline with left clicks. Each click appends its
 * coordinates to a flat x,y buffer and prints every point so far as a Java float array literal. It
 * then rebuilds a Landmass from the buffer and repaints, and paint clears the window to black and
 * draws that landmass at the origin.
 */
package com.welrifen.helpers;

import com.welrifen.client.ColorPalette;
import com.welrifen.client.Landmass;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

public class LandMaker extends JFrame {
	private static final long serialVersionUID = -4587779654047010161L;
	
	/**
	 * Interleaved pairs: point n sits at indices 2n and 2n+1, so the buffer holds 5000 points.
	 */
	float[] _points = new float[10000];
	int _pointCount = 0;
	ColorPalette _palette = new ColorPalette();
	Landmass _landmass;
	
	public void paint(Graphics g) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		if(_landmass != null)
			_landmass.draw((Graphics2D)g, 0, 0, false, _palette);
	}	
	
	static LandMaker _instance;
	private LandMaker() {
		this.setSize(800, 600);
		this.setLocationRelativeTo(null);
		
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if(event.getButton() != MouseEvent.BUTTON1)
					return;
				
				// The shift doubles the count. For example, the third click (_pointCount 2) writes
				// indices 4 and 5.
				_points[_pointCount << 1]    = event.getX();
				_points[(_pointCount << 1)+1] = event.getY();
				_pointCount++;
				
				// Print the points collected so far as a Java array literal
				System.out.print("## float[] _xyData = new float[] { ");
				for(int i = 0; i < _pointCount << 1; i++) {
					if(i > 0) System.out.print(", ");
					System.out.print(Integer.toString((int)_points[i]));
					System.out.print("f");
				}
				System.out.print(" };\n");
				
				// The landmass is rebuilt from the whole buffer on every click, using the updated
				// count.
				_landmass = new Landmass(_points, 0, 0, _pointCount);
				LandMaker.this.repaint();
			}
		});
	}
	
	public static void main(String[] args) {
		_instance = new LandMaker();
		_instance.setVisible(true);
	}
}
