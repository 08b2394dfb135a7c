/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

import javax.swing.JComponent;

/**
 * Gives the Swing component that edits an editor's value; edits go straight into the editor.
 */
@FunctionalInterface
public interface GuiFactorySwing {

	JComponent getComponent();
}
