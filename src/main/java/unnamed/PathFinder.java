/*
 * Finds a shortest four-way path across a byte grid with A*, stepping one tile at a time at cost
 * 1, guided by the Manhattan distance to the goal. findPath resets the static state through init.
 * It then repeatedly copies the lowest-f entry of a 1-based binary heap into current, removes it,
 * records it in a closed list and expands its neighbours, until the goal is taken or the heap is
 * empty. Entries are short[5] rows holding node, f, h, g and parent node. All state is static and
 * reused between calls, so searches must not overlap.
 */
package unnamed;

public class PathFinder 
{
	private static int startNode;   //Node the algo. will search the path from.
	private static int goalNode;    //Node the algo. will search the path to.
	private static byte[] terrain;      //Array that contains the info about the level.
	private static int width;
	private static int height;
	
	private static short[][] openHeap;    //AStar s open list.
	/**
	 * Next free heap slot; index 0 is unused, so a value of 1 means the heap is empty.
	 */
	private static int heapSize = 1;
	private static short[][] closedList;  //AStar s closed list.
	private static int closedCount = 0; 
	
	private static short[] current = new short[5]; //node that currently taken from open and put in closed.
	
	private static boolean searchDone;


	/**
	 * The arrays survive between calls and are allocated only the first time; resetting the counts
	 * empties them. Example: width 10, start 12 and goal 57 give a start h of |5-1| + |7-2| = 9.
	 */
	private static void init(byte[] terrain, int w, int h, int start, int goal)
	{
		PathFinder.terrain = terrain;
		height = h;
		width = w;
		startNode = start;
		goalNode = goal;
		  
		//Reinit the local data structures
		heapSize = 1;
		closedCount = 0;
		if( openHeap == null)
		        openHeap = new short[4][5];
		if( closedList == null)
		        closedList = new short[4][5];
		 
		searchDone = false;
		 
		//Push start node on open list
		 
		pushOpen(startNode,
				         Math.abs(goalNode / width - startNode / width)
				          + (Math.abs(goalNode % width - startNode % width)), 0, -1);
	 }

	/**
	 * Writes the new entry into the slot at heapSize, then swaps it upward while its f is not
	 * above its parent's at i/2, so equal f values rise past older entries. Values are cast to
	 * short, so node indices and costs must fit in 16 bits.
	 */
	private static void pushOpen(int node, int heuristic, int cost, int parent) {
		growOpenHeap();
		int i = heapSize;
		int j = i / 2;
		short[] entry = openHeap[i];
		entry[0] = (short) node;
		entry[2] = (short) heuristic;
		entry[3] = (short) cost;
		entry[1] = (short) (heuristic + cost);
		entry[4] = (short) parent;
		heapSize++;
		do {
			if ((i <= 1) || (openHeap[i][1] > openHeap[j][1]))
				break;
			short[] t = openHeap[i];
			openHeap[i] = openHeap[j];
			openHeap[j] = t;
			i = j;
			j = i / 2;
		} while (true);
	}

	/**
	 * Removes the root by copying the last entry's values into it, then sifts down, swapping with
	 * the smaller child until neither child is smaller; when only a left child exists, it is
	 * compared alone. Callers copy the root out with peekOpen first, because this copy overwrites
	 * it.
	 */
	private static void popOpen() {
		short[] e = null;
		int i, j;
		openHeap[1][0] = openHeap[heapSize - 1][0];
		openHeap[1][1] = openHeap[heapSize - 1][1];
		openHeap[1][2] = openHeap[heapSize - 1][2];
		openHeap[1][3] = openHeap[heapSize - 1][3];
		openHeap[1][4] = openHeap[heapSize - 1][4];
		heapSize--;
		i = 1;
		j = -1;
		do {
			if (2 * i + 1 < heapSize) {
				j = i;
				if (openHeap[i][1] >= openHeap[2 * i][1]) {
					j = 2 * i;
				}
				if (openHeap[j][1] >= openHeap[2 * i + 1][1]) {
					j = 2 * i + 1;
				}
				if (j == i)
					break;
			} else {
				if ((2 * i >= heapSize)
						|| (openHeap[i][1] < openHeap[2 * i][1])) {
					break;
				} else {
					j = 2 * i;
				}
			}
			e = openHeap[j];
			openHeap[j] = openHeap[i];
			openHeap[i] = e;
			i = j;
		} while (true);
	}

	/**
	 * Doubles the row count when the heap is full, for example from 4 to 8; the existing rows are
	 * carried over by reference.
	 */
	private static void growOpenHeap() {
		if (heapSize < openHeap.length)
			return;
		short[][] temp = new short[openHeap.length << 1][5];
		System.arraycopy(openHeap, 0, temp, 0, openHeap.length);
		openHeap = temp;
		temp = null;
	}

	/**
	 * Copies values rather than storing e, because current is one buffer reused on every step.
	 */
	private static void addClosed(short[] e) {
		growClosed();
		closedList[closedCount][0] = e[0];
		closedList[closedCount][1] = e[1];
		closedList[closedCount][3] = e[3];
		closedList[closedCount][2] = e[2];
		closedList[closedCount][4] = e[4];
		closedCount++;
	}

	private static void growClosed() {
		if (closedCount < closedList.length)
			return;
		short[][] temp = new short[closedList.length << 1][5];
		System.arraycopy(closedList, 0, temp, 0, closedList.length);
		closedList = temp;
		temp = null;
	}

	/**
	 * A linear scan over the closed entries, so each check costs time in proportion to the number
	 * closed.
	 */
	private static boolean isClosed(int id) {
		for (int i = 0; i < closedCount; i++) {
			if (closedList[i][0] == id)
				return true;
		}
		return false;
	}

	private static void peekOpen(short[] e) {
		e[0] = openHeap[1][0];
		e[3] = openHeap[1][3];
		e[2] = openHeap[1][2];
		e[1] = openHeap[1][1];
		e[4] = openHeap[1][4];
	}

	/**
	 * The difference from the parent node gives the direction of the last step. Each branch
	 * relaxes the same four neighbours, only in a different order. Left and right are skipped at
	 * row edges by the column test, while up and down rely on relaxNode's range check. The start's
	 * parent of -1 makes its difference start + 1.
	 */
	private static void expandNeighbors(short[] current) {
		if (current[0] - current[4] == 1) {
			relaxNode(current[0] - width, 1);
			relaxNode(current[0] + width, 1);
			if (current[0] % width != 0)
				relaxNode(current[0] - 1, 1);
			if (current[0] % width != width - 1)
				relaxNode(current[0] + 1, 1);
		} else if (current[0] - current[4] == -1) {
			relaxNode(current[0] - width, 1);
			relaxNode(current[0] + width, 1);
			if (current[0] % width != width - 1)
				relaxNode(current[0] + 1, 1);
			if (current[0] % width != 0)
				relaxNode(current[0] - 1, 1);
		} else if (current[0] - current[4] == width) {
			relaxNode(current[0] - width, 1);
			if (current[0] % width != width - 1)
				relaxNode(current[0] + 1, 1);
			if (current[0] % width != 0)
				relaxNode(current[0] - 1, 1);
			relaxNode(current[0] + width, 1);
		} else if (current[0] - current[4] == -width) {
			relaxNode(current[0] + width, 1);
			if (current[0] % width != width - 1)
				relaxNode(current[0] + 1, 1);
			if (current[0] % width != 0)
				relaxNode(current[0] - 1, 1);
			relaxNode(current[0] - width, 1);
		} else {
			relaxNode(current[0] - width, 1);
			relaxNode(current[0] + width, 1);
			if (current[0] % width != 0)
				relaxNode(current[0] - 1, 1);
			if (current[0] % width != width - 1)
				relaxNode(current[0] + 1, 1);
		}
	}

	/**
	 * Skips out-of-range, closed and blocked tiles. An open entry for the node is found by linear
	 * search; if reaching it from current is cheaper, its g, f and parent are updated and it is
	 * sifted up. Otherwise a new entry is pushed with g equal to current's g plus cost.
	 */
	private static void relaxNode(int node, int cost) {
		if (node < 0 || node >= terrain.length)
			return;
		if (isClosed(node) || isBlocked(terrain[node]))
			return;
		int k = 1;
		boolean inList = false;
		while (k < heapSize) {
			if (openHeap[k][0] == node) {
				inList = true;
				if (current[3] + cost < openHeap[k][3]) {
					openHeap[k][3] = (short) (current[3] + cost);
					openHeap[k][1] = (short) (openHeap[k][3] + openHeap[k][2]);
					openHeap[k][4] = current[0];
					int i = k;
					int j = i / 2;
					do {
						if (i <= 1 || openHeap[i][1] > openHeap[j][1]) {
							break;
						}
						short[] t = openHeap[i];
						openHeap[i] = openHeap[j];
						openHeap[j] = t;
						i = j;
						j = i / 2;
					} while (true);
				}
				break;
			}
			k++;
		}
		if (!inList) {
			int g = current[3] + cost;
			int h = Math.abs(goalNode / width - (node / width))
					+ Math.abs(goalNode % width - (node % width));
			pushOpen(node, h, g, current[0]);
		}
	}

	/**
	 * Follows parent links from the last closed entry back to startNode, then reverses them, so
	 * the result runs from the start to that entry and includes both ends; for example, parents
	 * 23→13→12 give {12, 13, 23}. A buffer of size entries is enough, because each path node is a
	 * distinct closed entry.
	 */
	private static short[] buildPath(short[][] list, int size) {
		short[] reversed = new short[size];
		short[] entry = list[size - 1];
		int i = 0;
		while (entry[0] != startNode) {
			reversed[i++] = entry[0];
			for (int k = 0; k < size; k++) {
				if (list[k][0] == entry[4]) {
					entry = list[k];
					break;
				}
			}
		}
		reversed[i++] = (short) startNode;
		short[] path = new short[i];
		for (int j = 0; j < i; j++)
			path[j] = reversed[i - j - 1];
		return path;
	}

	/**
	 * Returns the node path, or null if any exception is thrown during the search.
	 */
	public static short[] findPath(byte[] terrain, int w, int h, int start, int goal) {
		try {
			init(terrain, w, h, start, goal);
			while (!searchDone && heapSize > 1) {
				peekOpen(current);
				popOpen();
				addClosed(current);
				// The goal is tested only when popped, not when pushed, so the route found to it
				// is the cheapest once the loop stops.
				if (current[0] == goalNode) {
					searchDone = true;
				} else {
					expandNeighbors(current);
				}
			}
			return buildPath(closedList, closedCount);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Tile values 0, 6, 11, 13, 14 and 15 cannot be entered; every other value is passable.
	 */
	public static boolean isBlocked(int tile) {
		return ((tile == 0) || (tile == 6) || (tile == 11) || (tile == 13) || (tile == 14) || (tile == 15));
	}
	
}
