/*
 * Checks PathFinder.findPath on 5x5 grids whose cells are numbered row * W + column: a path round
 * a wall must be shortest, move one cell a step and keep off walls, and a walled-in goal must not
 * be reached, the returned path still staying on floor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathFinderTest {

	private static final int W = 5, H = 5;

	/** 1 is floor, 0 is wall; '#' marks a wall in the rows given. */
	private static byte[] grid(String[] rows) {
		byte[] g = new byte[W * H];
		for (int r = 0; r < H; r++)
			for (int c = 0; c < W; c++)
				g[r * W + c] = (byte) (rows[r].charAt(c) == '#' ? 0 : 1);
		return g;
	}

	@Test
	public void findsTheShortestPathRoundAWall() {
		byte[] g = grid(new String[] { ".....", ".###.", ".#...", ".#.#.", "....." });
		// Start (0,2) is cell 10 and goal (2,2) cell 12; the 7 cells are (0,2), (0,3), (0,4),
		// (1,4), (2,4), (2,3), (2,2), while the way over the top takes 11.
		short[] path = PathFinder.findPath(g, W, H, 2 * W + 0, 2 * W + 2);
		assertEquals(2 * W + 0, path[0]);
		assertEquals(2 * W + 2, path[path.length - 1]);
		// Round the wall from (0,2) to (2,2): down and across the bottom, up the middle column.
		assertEquals(7, path.length);
		for (int i = 1; i < path.length; i++) {
			// A difference of 1 is a move along a row, W a move along a column.
			int step = Math.abs(path[i] - path[i - 1]);
			assertTrue("one cell a step", step == 1 || step == W);
			assertTrue("never on a wall", g[path[i]] != 0);
		}
	}

	@Test
	public void aWalledInGoalIsNotReached() {
		// The goal (2,2) has walls on all four sides; findPath still returns a non-empty path,
		// which must stop short of the goal and stay on floor.
		byte[] g = grid(new String[] { ".....", "..#..", ".#.#.", "..#..", "....." });
		short[] path = PathFinder.findPath(g, W, H, 0, 2 * W + 2);
		assertTrue(path[path.length - 1] != 2 * W + 2);
		for (int i = 0; i < path.length; i++)
			assertTrue(g[path[i]] != 0);
	}
}
