package fntd.access;

import fntd.FNTDimagePlus;

import ij.gui.ImageCanvas;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**Listener class to enable zoom in the displayed image.**/
public class FNTDmouseListener implements MouseListener {
	ImageCanvas ic;
	FNTDkeyListener kl;
	int x;
	int y;
	
	public FNTDmouseListener(ImageCanvas ic) {
		this.ic = ic;
	}
	
	@Override
	public void mouseClicked(MouseEvent me) {
		//Shift+click: left button adds a track, other buttons remove it; plain clicks zoom
		double xC = me.getX();
		double yC = me.getY();
		if(me.isShiftDown()){
			if (me.getButton() == MouseEvent.BUTTON1)
				System.out.println("Track dazu");
			else
				System.out.println("Track weg");
			if (ic.getImage() instanceof FNTDimagePlus)
				((FNTDimagePlus) ic.getImage()).editTrackSpot(ic.offScreenX((int)xC), ic.offScreenY((int)yC), me.getButton() == MouseEvent.BUTTON1);
		}else{
			if (me.getButton() == MouseEvent.BUTTON1)
				ic.zoomIn((int)xC, (int)yC);
			else
				ic.zoomOut((int)xC, (int)yC);
		}
		return;
	}
	
	@Override
	public void mousePressed(MouseEvent me) {
		// The press position is kept so mouseReleased can work out the drag distance.
		x = me.getX();
		y = me.getY();
		return;
	}
	
	@Override
	public void mouseReleased(MouseEvent me) {
		int dx = x - me.getX();
		int dy = y - me.getY();
		// A click with no movement is ignored.
		if (dx==0 && dy==0) return;
		double magnification = ic.getMagnification();
		// Screen pixels are turned into image pixels, e.g. a 40-pixel drag at 2x magnification
		// moves the view by 20.
		dx = (int)Math.round(dx/magnification);
		dy = (int)Math.round(dy/magnification);
		Rectangle r = ic.getSrcRect();
		if (dx<0) {
			// The source rectangle is clamped so the view stays inside the image.
			if (r.x+dx<0)
				r.x = 0;
			else
				r.x += dx;
		} else {
			if (r.x+r.width+dx>ic.getImage().getWidth())
				r.x = ic.getImage().getWidth()-r.width;
			else
				r.x += dx;
		}
		if (dy<0) {
			if (r.y+dy<0)
				r.y = 0;
			else
				r.y += dy;
		} else {
			if (r.y+r.height+dy>ic.getImage().getHeight())
				r.y = ic.getImage().getHeight()-r.height;
			else
				r.y += dy;
		}
		ic.setSourceRect(r);
		ic.repaint();
		return;
	}
	
	@Override
	public void mouseEntered(MouseEvent me) {}
	
	@Override
	public void mouseExited(MouseEvent me) {}
}
