package fntd.access;

import fntd.FNTDimagePlus;

import ij.gui.ScrollbarWithLabel;

import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**Listener class to update the overlay when the 
 * position of the slice-slider changes.**/
public class FNTDadjustmentListener implements AdjustmentListener {
	FNTDimagePlus fimp;
	
	/**
	 * Holds the image whose overlay is redrawn each time the slider moves.
	 */
	public FNTDadjustmentListener(FNTDimagePlus fimp) {
		this.fimp = fimp;
	}
	
	@Override
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		// The stack window moves to the slider position on a thread of its own, so the image is
		// moved here first; then the overlay is the one of the new slider position.
		if (!fimp.isHyperStack()) fimp.setSlice(ae.getValue());
		else {
			// A hyperstack's sliders stand in the window in the order c, z, t, one for each
			// dimension above 1.
			int[] dims = {fimp.getNChannels(), fimp.getNSlices(), fimp.getNFrames()};
			int[] pos = {fimp.getChannel(), fimp.getSlice(), fimp.getFrame()};
			int d = 0;
			for (Component component : fimp.getWindow().getComponents()) {
				if (component instanceof ScrollbarWithLabel) {
					while (dims[d] < 2) d++;
					if (component == ae.getSource()) pos[d] = ae.getValue();
					d++;
				}
			}
			fimp.setPosition(pos[0], pos[1], pos[2]);
		}
		fimp.setOverlay();
	}
}
