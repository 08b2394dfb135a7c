/*
 * Stand-in for outside code that can't be had (the application frame library), written from
 * this project's callers only.
 */
package yaxub.app;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import yaxub.build.Builder;

/**
 * Base of an application: it holds the {@link Builder} with the application properties and the
 * named widgets that the start class registers.
 */
public abstract class ApplicationModel {

	private Builder builder;

	/**
	 * The builder set by the start class, or null before it is set.
	 */
	public Builder builder() {
		return builder;
	}

	protected void setBuilder(Builder builder) {
		this.builder = builder;
	}

	/**
	 * True if the Control key is held in the event being handled (e.g. the menu click that opens a
	 * view).
	 */
	protected boolean isControlDown() {
		AWTEvent event = EventQueue.getCurrentEvent();
		if (event instanceof InputEvent inputEvent) {
			return inputEvent.isControlDown();
		}
		return event instanceof ActionEvent actionEvent && (actionEvent.getModifiers() & ActionEvent.CTRL_MASK) != 0;
	}
}
