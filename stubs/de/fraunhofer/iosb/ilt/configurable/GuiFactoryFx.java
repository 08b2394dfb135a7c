/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

/**
 * JavaFX counterpart of {@link GuiFactorySwing}; only passed through, this build has no JavaFX.
 */
public interface GuiFactoryFx {
}
