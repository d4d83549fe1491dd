package fntd.access;

import fntd.FNTDimagePlus;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**Listener class to update the overlay when the 
 * position of the mouse wheel changes.**/
public class FNTDmouseWheelListener implements MouseWheelListener {
	FNTDimagePlus fimp;
	
	public FNTDmouseWheelListener(FNTDimagePlus fimp) {
		this.fimp = fimp;
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// The image is redrawn first so the overlay is set on the current slice.
		fimp.updateAndDraw();
		fimp.setOverlay();
	}
}
