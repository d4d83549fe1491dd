package fntd.access;

import fntd.FNTDimagePlus;

import ij.ImagePlus;
import ij.gui.ImageWindow;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**Listener class to update the overlay when a key 
 * (arrows, &lt; and &gt;) moves the shown stack position.**/
public class FNTDkeyListener implements KeyListener {
	
	@Override
	public void keyPressed(KeyEvent ke) {}
	
	@Override
	public void keyReleased(KeyEvent ke) {
		// ImageJ moves the position on keyPressed, so the new position is known on release.
		Component source = (Component) ke.getSource();
		// The key event may come from the canvas or another child, so climb up to the enclosing
		// ImageWindow.
		while (source != null && !(source instanceof ImageWindow)) {
			source = source.getParent();
		}
		// A component outside any image window leaves every overlay untouched.
		if (source == null) return;
		ImagePlus imp = ((ImageWindow) source).getImagePlus();
		if (imp instanceof FNTDimagePlus) {
			((FNTDimagePlus) imp).setOverlay();
		}
	}
	
	@Override
	public void keyTyped(KeyEvent ke) {}
}
