package xcnf.core.keylist;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.panel.StdFunc;

/** Benutzerleveleintrag. */
public final class ExpertLevel extends BuildinKeylist<Integer, String>
{

	/**
	 * Benutzerlevel mit Bitmaske, Bezeichnung und zugehörigem Steuerbefehl.
	 */
	public static enum Level
	{

		/**
		 * Each level owns one distinct bit, so levels can be combined into one mask and tested
		 * with a bitwise AND; a new level needs the next free power of two.
		 */
		DEFAULT(0x01, "Default", StdFunc.ActionType.EXPERT_DEFAULT), //
		SIMPLE(0x02, "Simple", StdFunc.ActionType.EXPERT_SIMPLE), //
		STANDARD(0x04, "Standard", StdFunc.ActionType.EXPERT_STANDARD), //
		EXPERT(0x08, "Expert", StdFunc.ActionType.EXPERT_EXPERT);

		private final int bitMask;
		private final StdFunc.ActionType actionType;
		private final String label;

		/**
		 * Erzeugt ein {@link Level} Objekt.
		 *
		 * @param bitMask Bitmaske für den Benutzerlevel.
		 * @param label Bezeichnung.
		 * @param actionType Steuerbefehl.
		 */

		private Level(final int bitMask, final String label,
			final StdFunc.ActionType actionType)
		{

			this.bitMask = bitMask;
			this.label = label;
			this.actionType = actionType;
		}

		/**
		 * Liefert die Bitmaske des {@link Level}-Eintrags.
		 *
		 * @return Bitmaske.
		 */

		public int getBitMask()
		{

			return bitMask;
		}

		/**
		 * Liefert die Bezeichnung des {@link Level}-Eintrags.
		 *
		 * @return Bezeichnung.
		 */

		public String getLabel()
		{

			return label;
		}

		/**
		 * Liefert den Steuerbefehl des {@link Level}-Eintrags.
		 *
		 * @return Steuerbefehl.
		 */

		public StdFunc.ActionType getActionType()
		{

			return actionType;
		}

		/**
		 * Matches only a single level's exact mask, so a combined mask such as 0x03 or 0 returns
		 * null; callers must handle null.
		 */
		public static Level forBitMask(int bitMask)
		{

			for (Level level : values())
			{
				if (level.getBitMask() == bitMask)
				{
					return level;
				}
			}

			return null;
		}

	};

	/**
	 * Eingebautes Objektarray.
	 */

	private static final Object[][] DATA = new Object[][]
	{
	{ Level.DEFAULT.getBitMask(), Level.DEFAULT.getLabel(), 0 },
		{ Level.SIMPLE.getBitMask(), Level.SIMPLE.getLabel(), 1 },
		{ Level.STANDARD.getBitMask(), Level.STANDARD.getLabel(), 2 },
		{ Level.EXPERT.getBitMask(), Level.EXPERT.getLabel(), 3 } };

	/**
	 * Erzeugt ein {@link ExpertLevel}-Objekt.
	 *
	 * @param name Name des {@link ExpertLevel}-Objekts.
	 */

	ExpertLevel(ViewContext context, String name)
	{
		// The array is cloned so the keylist gets its own outer array; the inner rows are still
		// shared with the constant table.
		super(context, name, DATA.clone(), newCDs());
	}

	/**
	 * Erzeugt die Columndescriptions für das Keylistobjekt.
	 */

	private static final AbstractColumnDesc[] newCDs()
	{

		// The three column descriptions must match the row layout of DATA: mask, label, sort
		// position.
		return new AbstractColumnDesc[]
		{ new ColumnDescInteger("KEY"), new ColumnDescString("VALUE"),
			new ColumnDescInteger("SORTIERUNG"), };
	}

}
