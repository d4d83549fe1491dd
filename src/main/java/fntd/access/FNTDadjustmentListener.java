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
		// The overlay is rebuilt for the new slider position.
		fimp.setOverlay();
	}
}
