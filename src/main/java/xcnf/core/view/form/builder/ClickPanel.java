/*
 * Wraps a radio button or check box in a panel, gives it a custom icon and tracks three display
 * states as bit flags: cleared, view-only and not-null. Cleared deselects and disables the button,
 * and view-only requests are ignored while it is set. Clearing it restores the look implied by the
 * remaining flags. While view-only is set, not-null changes only the flag and not the icon
 * colours. When the button gains focus, its background is swapped for a brightened edit colour,
 * and the previous colour is restored when focus is lost.
 */
package xcnf.core.view.form.builder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.LineBorder;

import xcnf.core.app.XCNFSettings;

public final class ClickPanel extends JPanel implements FocusListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Bits combined in status; each setter changes only its own bit and acts only when that bit
	 * actually changes.
	 */
	private static final int CLEARED = 1;
	private static final int VIEW_ONLY = 2;
	private static final int NOT_NULL = 4;
	private Object myKey;
	private JToggleButton toggleButton;
	private AbstractIcon myCbi;
	private int status;
	/**
	 * Holds the construction colour at first; focusGained overwrites it with the button's current
	 * colour so that focusLost can restore it.
	 */
	private Color backgroundColor;

	public ClickPanel(JToggleButton rb) {
		this(rb, null);
	}

	/**
	 * build runs first because setBackgr also colours the button.
	 */
	ClickPanel(JToggleButton rb, Color bg) {
		super(new BorderLayout());
		backgroundColor = bg;
		build(rb);
		setBackgr(backgroundColor);
	}

	public final JToggleButton getToggleButton() {
		return toggleButton;
	}

	final void setKey(Object key) {
		myKey = key;
	}

	public final Object getKey() {
		return myKey;
	}

	private void setBackgr(Color bg) {
		// Null or an RdNullColor leaves the current background unchanged.
		if (bg == null || bg instanceof RdNullColor) {
			return;
		}
		setBackground(bg);
		toggleButton.setBackground(bg);
	}

	final void setEditable(boolean editable) {
		toggleButton.setEnabled(editable);

	}

	private void build(JToggleButton rd) {
		toggleButton = rd;
		// Radio buttons get the radio icon and a black line border; any other toggle button gets
		// the check-box icon.
		if (rd instanceof JRadioButton) {
			myCbi = new RadioButtonIcon();
			rd.setBorder(LineBorder.createBlackLineBorder());
		} else {
			myCbi = new CheckBoxIcon();
		}
		toggleButton.setIcon(myCbi);
		toggleButton.setBackground(getBackground());
		add(toggleButton);
		addActionListener();
	}

	private void refreshToggle() {
		toggleButton.repaint();
	}

	void setSelected(boolean b) {
		toggleButton.setSelected(b);
	}

	boolean isSelected() {
		return toggleButton.isSelected();
	}

	JToggleButton getButtonComponent() {
		return toggleButton;
	}

	private void addActionListener() {
		// Despite the method's name, this installs a key listener: a typed Enter not consumed by
		// an earlier listener moves focus up one focus cycle.
		toggleButton.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				if (e.isConsumed()) {
					return;
				}
				if (e.getKeyChar() == '\n') {
					transferFocusUpCycle();
				}
			}
		});
	}

	void addActionListener(ActionListener l) {
		toggleButton.addActionListener(l);
	}

	void addMListener(MouseListener l) {
		toggleButton.addMouseListener(l);
	}

	/**
	 * Changing the enabled state repaints the button, so refreshToggle is called only where that
	 * state stays the same. When the flag is cleared, the colours come from the remaining flags:
	 * view-only keeps the button disabled, otherwise the not-null or editable background is set
	 * and the button is re-enabled.
	 */
	void setCleared(boolean cleared) {
		if (cleared) {
			if ((status & CLEARED) == 0) {
				status |= CLEARED;
				toggleButton.setSelected(false);
				myCbi.setBackground(AbstractIcon.CLEARED_BG);
				if (toggleButton.isEnabled()) {
					toggleButton.setEnabled(false);
				} else {
					refreshToggle();
				}
			}
		} else {
			if ((status & CLEARED) != 0) {
				status &= ~CLEARED;
				if ((status & VIEW_ONLY) != 0) {
					myCbi.setBorderColor(AbstractIcon.VIEW_ONLY_BD);
					myCbi.setBackground(AbstractIcon.VIEW_ONLY_BG);
					myCbi.setForeground(AbstractIcon.VIEW_ONLY_FG);
					refreshToggle();
				} else {
					if ((status & NOT_NULL) != 0) {
						myCbi.setBorderColor(AbstractIcon.EDITABLE_BD);
						myCbi.setBackground(AbstractIcon.NOT_NULL_BG);
					} else {
						myCbi.setBorderColor(AbstractIcon.EDITABLE_BD);
						myCbi.setBackground(AbstractIcon.EDITABLE_BG);
						myCbi.setForeground(AbstractIcon.EDITABLE_FG);
					}
					if (!this.toggleButton.isEnabled()) {
						this.toggleButton.setEnabled(true);
					} else {
						refreshToggle();
					}
				}
			}
		}
	}

	/**
	 * Ignored while cleared, so the view-only bit keeps its old value then. Leaving view-only
	 * restores the not-null background if that bit is set, e.g. status 6 (view-only plus not-null)
	 * becomes 4 and the icon gets NOT_NULL_BG.
	 */
	public void setViewOnly(boolean vo) {
		if ((status & CLEARED) != 0) {
			return;
		}
		if (vo) {
			if ((status & VIEW_ONLY) == 0) {
				status |= VIEW_ONLY;
				myCbi.setBorderColor(AbstractIcon.VIEW_ONLY_BD);
				myCbi.setBackground(AbstractIcon.VIEW_ONLY_BG);
				myCbi.setForeground(AbstractIcon.VIEW_ONLY_FG);
				if (this.toggleButton.isEnabled()) {
					this.toggleButton.setEnabled(false);
				} else {
					refreshToggle();
				}
			}
		} else {
			if ((status & VIEW_ONLY) != 0) {
				status &= ~VIEW_ONLY;
				myCbi.setBorderColor(AbstractIcon.EDITABLE_BD);
				myCbi.setBackground((status & NOT_NULL) != 0 ? AbstractIcon.NOT_NULL_BG : AbstractIcon.EDITABLE_BG);
				myCbi.setForeground(AbstractIcon.EDITABLE_FG);
				if (!this.toggleButton.isEnabled()) {
					this.toggleButton.setEnabled(true);
				} else {
					refreshToggle();
				}
			}
		}
	}

	/**
	 * While view-only is set, only the flag changes; the not-null colour appears when
	 * setViewOnly(false) reads the bit.
	 */
	void setNotNull(boolean notNull) {
		if (notNull) {
			if ((status & NOT_NULL) == 0) {
				status |= NOT_NULL;
				if ((status & VIEW_ONLY) == 0) {
					myCbi.setBorderColor(AbstractIcon.EDITABLE_BD);
					myCbi.setBackground(AbstractIcon.NOT_NULL_BG);
					refreshToggle();
				}
			}
		} else {
			if ((status & NOT_NULL) != 0) {
				status &= ~NOT_NULL;
				if ((status & VIEW_ONLY) == 0) {
					myCbi.setBorderColor(AbstractIcon.EDITABLE_BD);
					myCbi.setBackground(AbstractIcon.EDITABLE_BG);
					refreshToggle();
				}
			}
		}
	}

	boolean isToggleButtonFocused() {
		return toggleButton != null && toggleButton.hasFocus();
	}

	/**
	 * Also registers this panel, so the focus highlight only works on buttons that received a
	 * listener through this method.
	 */
	void addFocListener(FocusListener l) {
		toggleButton.addFocusListener(l);
		toggleButton.addFocusListener(this);
	}

	@Override
	public void focusGained(FocusEvent event) {
		// The current colour is captured before the highlight so that focusLost can put it back.
		backgroundColor = toggleButton.getBackground();
		toggleButton.setBackground(XCNFSettings.getInstance().getEditColor().brighter());
	}

	@Override
	public void focusLost(FocusEvent event) {
		toggleButton.setBackground(backgroundColor);
	}
}
