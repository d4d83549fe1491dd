package fntd.access;

import fntd.FNTDimagePlus;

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
		// The stack window moves to the slider position on a thread of its own, so a plain stack
		// is moved here first; then the overlay is the one of the new slider position.
		if (!fimp.isHyperStack()) fimp.setSlice(ae.getValue());
		fimp.setOverlay();
	}
}
