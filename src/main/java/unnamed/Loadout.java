package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One owned main weapon: a preset plus the parts fitted in its five slots (by UnitType.slot).
 * power, accuracy, stability and mobility hold the preset's values with the fitted parts added.
 */
public class Loadout {

	/**
	 * power, accuracy, stability and mobility change with fitted parts; category and concealment
	 * only ever come from the preset.
	 */
	public int presetIndex, category, magazine, power, accuracy, stability, mobility, concealment;
	/**
	 * Indexed by UnitType.slot, so a part's slot must be 0 to 4. At most one part per slot.
	 */
	public UnitType[] slots = new UnitType[5];

	/**
	 * One row per preset: category, power, accuracy, stability, mobility, concealment. Rows line
	 * up with weapons by index.
	 */
	public final static byte PRESETS[][] = new byte[][] {
		{0, 25, 50, 20, 20, 100},
		{0, 30, 50, 20, 20, 100},
		{0, 35, 55, 25, 25, 100},
		{0, 40, 60, 25, 25, 100},

		{1, 40, 50, 20, 30, 80},
		{1, 45, 50, 20, 30, 80},
		{1, 50, 55, 25, 35, 80},
		{1, 55, 60, 25, 40, 80},

		{2, 30, 50, 30, 8, 60},
		{2, 35, 50, 30, 8, 60},
		{2, 40, 55, 35, 10, 60},
		{2, 45, 60, 35, 12, 60},
	};

	public final static String weapons[][] = new String[][] {
		{"手枪1", ""},
		{"手枪2", ""},
		{"手枪3", ""},
		{"手枪4", ""},
		{"冲锋枪1", ""},
		{"冲锋枪2", ""},
		{"冲锋枪3", ""},
		{"冲锋枪4", ""},
		{"散弹枪1", ""},
		{"散弹枪2", ""},
		{"散弹枪3", ""},
		{"散弹枪4", ""}
	};

	public final static String secondaries[][] = new String[][] {
		{"手雷", ""},
		{"闪光弹", ""},
		{"地雷", ""},
		{"火焰枪", ""},
		{"狙击枪", ""}
	};

	public final static String equipment[][] = new String[][] {
		{"装备1", ""},
		{"装备2", ""},
		{"装备3", ""},
		{"装备4", ""},
		{"装备5", ""},
		{"装备6", ""},
		{"装备7", ""}
	};

	public Loadout() {}

	public Loadout(int preset) {
		load(preset);
		// A new loadout starts with as many rounds as its preset's mobility, since no part is
		// fitted yet. For example, preset 0 starts at 20 and preset 4 at 30.
		magazine = mobility;
	}

	/**
	 * Sets the preset values only and leaves slots alone, so any part equipped afterwards adds on
	 * top of them.
	 */
	private void load(int preset) {
		presetIndex = preset;
		category = PRESETS[preset][0];
		power = PRESETS[preset][1];
		accuracy = PRESETS[preset][2];
		stability = PRESETS[preset][3];
		mobility = PRESETS[preset][4];
		concealment = PRESETS[preset][5];
	}

	/**
	 * Fits part into its slot: the fitted part's changes are taken out and the new part's added,
	 * as MenuScreen.drawPartDetail previews.
	 */
	public void equip(UnitType part) {
		// Fitting into an occupied slot swaps the parts. For example, preset 4's power of 40 with
		// part 15 fitted (-10) becomes 30. Fitting part 16 in that slot then undoes the -10 and
		// applies -5, giving 35.
		UnitType old = slots[part.slot];
		if (old != null) {
			power -= old.powerChange;
			accuracy -= old.accuracyChange;
			stability -= old.stabilityChange;
			mobility -= old.mobilityChange;
			// The displaced part no longer belongs to this loadout and may be fitted elsewhere.
			old.owner = null;
		}
		slots[part.slot] = part;
		part.owner = this;
		power += part.powerChange;
		accuracy += part.accuracyChange;
		stability += part.stabilityChange;
		mobility += part.mobilityChange;
	}

	public void clear() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) slots[i].clear();
			slots[i] = null;
		}
	}

	/**
	 * Mirror of writeTo. The parts are found again by kind in Player's part pools, so those must
	 * be restored first.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		// Must run before any equip, or the parts' changes would be added to stale values. The
		// fields come in writeTo's order: preset, magazine, then five part kinds.
		load(in.readByte());
		magazine = in.readByte();
		for (int i = 0; i < slots.length; i++) {
			UnitType part = Player.findItem(in.readByte());
			// A kind that findItem does not return leaves that slot empty.
			if (part != null) equip(part);
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(presetIndex);
		out.writeByte(magazine);
		for (int i = 0; i < slots.length; i++) {
			// Everything is one byte each, so preset, magazine and kinds must stay within -128 to
			// 127. An empty slot is stored as -1.
			out.writeByte(slots[i] == null ? -1 : slots[i].kind);
		}
	}
}
