/*
 * Holds the stats of one part kind, which load copies from two parallel static tables indexed by
 * kind. Callers either pass a kind to the constructor or call load later. clear drops the name,
 * label and owner references but keeps kind and the numbers.
 */
package unnamed;

public class UnitType {

	/**
	 * Row index into both tables. Rows run category-major, so kind = category*15 + slot*3 + grade;
	 * for example, 17 is category 1, slot 0, grade 2.
	 */
	public int kind;

	public int category, slot, grade, powerChange, accuracyChange, stabilityChange, mobilityChange;
	public String label, name;
	public Loadout owner;

	/**
	 * One row per kind: weapon category 0..2, slot 0..4, grade 0..2, then four signed changes to
	 * the weapon's power, accuracy, stability and mobility. The 45 rows line up with UNIT_NAMES by
	 * index.
	 */
	public final static byte UNIT_STATS[][] = new byte[][] {
		{0, 0, 0, 10, -5, 0, 0},
		{0, 0, 1, -5, 5, 5, 0},
		{0, 0, 2, 5, -5, 5, 0},

		{0, 1, 0, -5, -5, 15, 0},
		{0, 1, 1, -5, 10, -5, 5},
		{0, 1, 2, 5, 5, 10, -10},

		{0, 2, 0, 10, -10, -5, 5},
		{0, 2, 1, 5, -5, -5, 5},
		{0, 2, 2, -5, -5, 10, 5},

		{0, 3, 0, 0, 5, 5, 0},
		{0, 3, 1, 10, -5, 5, 0},
		{0, 3, 2, 0, 5, 5, 0},

		{0, 4, 0, 10, -5, 5, -5},
		{0, 4, 1, 5, -10, 10, 5},
		{0, 4, 2, -5, 10, 5, 0},

		{1, 0, 0, -10, 10, 10, 0},
		{1, 0, 1, -5, 5, 0, 5},
		{1, 0, 2, -5, 5, 5, 0},

		{1, 1, 0, 0, 10, 5, -10},
		{1, 1, 1, 10, -5, -5, 0},
		{1, 1, 2, 5, 10, -5, 0},

		{1, 2, 0, 15, -5, -5, 0},
		{1, 2, 1, -10, 5, 10, 0},
		{1, 2, 2, 10, -5, -5, 0},

		{1, 3, 0, -5, 5, 10, 0},
		{1, 3, 1, 5, 5, 5, 0},
		{1, 3, 2, 5, -5, 5, 10},

		{1, 4, 0, -10, 10, 5, 5},
		{1, 4, 1, 5, -15, 5, 10},
		{1, 4, 2, 10, -5, 5, 5},

		{2, 0, 0, 5, -10, 10, 10},
		{2, 0, 1, -5, 5, -5, 20},
		{2, 0, 2, 15, -5, -5, 5},

		{2, 1, 0, 10, -10, 5, 5},
		{2, 1, 1, -5, 10, 0, 5},
		{2, 1, 2, 5, -10, 5, 0},

		{2, 2, 0, 0, 10, 5, 0},
		{2, 2, 1, 10, 5, -10, 0},
		{2, 2, 2, -5, 10, 5, 0},

		{2, 3, 0, -10, 5, 10, 0},
		{2, 3, 1, 10, -10, 5, 0},
		{2, 3, 2, -5, 10, 10, 0},

		{2, 4, 0, -5, 10, 10, 0},
		{2, 4, 1, 5, 5, 5, 0},
		{2, 4, 2, 15, -5, -5, 0},
	};

	/**
	 * Must keep the same length and order as UNIT_STATS, because load reads both tables with the
	 * same index.
	 */
	public final static String UNIT_NAMES[] = new String[] {
		"零件1",
		"零件2",
		"零件3",
		"零件4",
		"零件5",
		"零件6",
		"零件7",
		"零件8",
		"零件9",
		"零件10",
		"零件11",
		"零件12",
		"零件13",
		"零件14",
		"零件15",
		"零件16",
		"零件17",
		"零件18",
		"零件19",
		"零件20",
		"零件21",
		"零件22",
		"零件23",
		"零件24",
		"零件25",
		"零件26",
		"零件27",
		"零件28",
		"零件29",
		"零件30",
		"零件31",
		"零件32",
		"零件33",
		"零件34",
		"零件35",
		"零件36",
		"零件37",
		"零件38",
		"零件39",
		"零件40",
		"零件41",
		"零件42",
		"零件43",
		"零件44",
		"零件45"
	};

	/**
	 * Leaves every field zero or null until load is called.
	 */
	public UnitType() {}

	public UnitType(int kind) {
		load(kind);
	}

	public void load(int kind) {
		// kind is stored before the lookups, so a kind outside 0..44 throws
		// ArrayIndexOutOfBoundsException with kind already changed and the other fields left from
		// the previous load.
		this.kind = kind;

		// Byte values widen with their sign, so a -5 change stays -5.
		category = UNIT_STATS[this.kind][0];
		slot = UNIT_STATS[this.kind][1];
		grade = UNIT_STATS[this.kind][2];
		powerChange = UNIT_STATS[this.kind][3];
		accuracyChange = UNIT_STATS[this.kind][4];
		stabilityChange = UNIT_STATS[this.kind][5];
		mobilityChange = UNIT_STATS[this.kind][6];
		name = UNIT_NAMES[this.kind];
	}

	public void clear() {
		// kind and the numeric stats stay as they were.
		name = null; label = null; owner = null;
	}

}
