/*
 * Stand-in for outside code that can't be had (the application frame library), written from
 * this project's callers only.
 */
package yaxub.swing.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Small busy indicator: a dot circling while started, still and grey while stopped.
 */
public class Blip extends JComponent {

	private static final long serialVersionUID = 1L;
	private static final int STEPS = 8;

	private int step;
	private final Timer timer = new Timer(120, e -> {
		step = (step + 1) % STEPS;
		repaint();
	});

	public Blip() {
		setPreferredSize(new Dimension(16, 16));
		setToolTipText("Bereit");
	}

	public void start() {
		timer.start();
		setToolTipText("Beschäftigt");
	}

	public void stop() {
		timer.stop();
		step = 0;
		setToolTipText("Bereit");
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight());
		int dot = Math.max(3, size / 4);
		double radius = (size - dot) / 2.0;
		boolean running = timer.isRunning();
		for (int i = 0; i < STEPS; i++) {
			double angle = 2 * Math.PI * i / STEPS;
			int x = (int) Math.round(getWidth() / 2.0 + radius * Math.cos(angle) - dot / 2.0);
			int y = (int) Math.round(getHeight() / 2.0 + radius * Math.sin(angle) - dot / 2.0);
			g2.setColor(running && i == step ? new Color(0, 120, 215) : Color.LIGHT_GRAY);
			g2.fillOval(x, y, dot, dot);
		}
		g2.dispose();
	}
}
