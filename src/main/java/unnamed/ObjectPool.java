/*
 * A growable array of object references whose index access is bounded by the count added, not by
 * the array length. When the array is full, add enlarges it by growStep slots, so with the
 * defaults the eleventh add grows it from 10 to 20.
 */
package unnamed;

public class ObjectPool {
	private int capacity;
	private int growStep;
	private Object[] elements;
	private int size;

	public ObjectPool() {
		this.capacity = 10;
		this.growStep = 10;
		this.elements = new Object[this.capacity];
	}

	public ObjectPool(int capacity, int growStep) {
		this.capacity = capacity;
		this.growStep = growStep;
		this.elements = new Object[this.capacity];
	}

	public void add(Object obj) {
		ensureCapacity(this.size + 1);
		this.elements[(this.size++)] = obj;
	}

	/**
	 * Nulls the used slots so the objects can be collected; the array keeps its length.
	 */
	public void clear() {
		for (int i = 0; i < this.size; i++) {
			this.elements[i] = null;
		}
		this.size = 0;
	}

	public Object get(int index) {
		if ((index >= this.size) || (index < 0))
			throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size
					+ " or " + index + " < 0");
		return this.elements[index];
	}

	public void set(Object obj, int index) {
		if ((index >= this.size) || (index < 0))
			throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size
					+ " or " + index + " < 0");
		this.elements[index] = obj;
	}

	public int size() {
		return this.size;
	}

	/**
	 * Copies the references into a larger array only when minSize exceeds the current length.
	 */
	private void ensureCapacity(int minSize) {
		if (minSize <= this.elements.length)
			return;
		Object[] grown = new Object[this.elements.length + this.growStep];
		System.arraycopy(this.elements, 0, grown, 0,
				this.elements.length);
		this.elements = grown;
		grown = null;
	}
}
