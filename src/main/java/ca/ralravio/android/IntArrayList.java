package ca.ralravio.android;

/**
 * List of primitive ints.
 *
 */
public final class IntArrayList
{
  /** Array storing the elements. */
  public int[] elements;

  /** Number of actually used elements in {@link #elements elements}. */
  public int size;

  public boolean autoGrow = true;

  /**
   * Allocate a new {@linkplain IntArrayList} with an initial capacity of <code>16</code>.
   */
  public IntArrayList()
  {
    elements = new int[16];
  }

  @Override
  public int hashCode()
  {
    // Choose a constant hashCode as it's a mutable list.
    return 42;
  }

  /**
   * A list is equal to another list if it has the same size and same elements.
   *
   * @param o
   *          Object compared for equality with this list.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    else if (!(o instanceof IntArrayList))
    {
      return false;
    }
    else
    {
      IntArrayList otherList = (IntArrayList) o;
      if (size != otherList.size)
      {
        return false;
      }
      int[] oa = otherList.elements;
      int[] ea = elements;
      // Only the first size entries are compared, so spare capacity never affects equality.
      for (int i = 0, n = size; i < n; i++)
      {
        if (ea[i] != oa[i])
        {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * @return String representation of this list.
   */
  @Override
  public String toString()
  {
    if (size == 0)
    {
      return "[]";
    }
    int[] a = elements;
    StringBuilder b = new StringBuilder(32);
    b.append('[');
    b.append(a[0]);
    for (int i = 1; i < size; i++)
    {
      b.append(',');
      b.append(' ');
      b.append(a[i]);
    }
    b.append(']');
    return b.toString();
  }

  /**
   * Replace the internal array with one of the specified <code>newCapacity</code>, keeping the used elements.
   *
   * @param newCapacity
   *          New capacity of internal array.
   * @return The new internal array.
   */
  private int[] growArray(int newCapacity)
  {
    int[] newElements = new int[newCapacity];
    // Copying at most newCapacity entries keeps the copy in bounds when the new array is smaller.
    System.arraycopy(elements, 0, newElements, 0, Math.min(size, newCapacity));
    elements = newElements;
    return newElements;
  }

  /**
   * Append an element to the list.
   *
   * @param e
   *          New list element.
   */
  public void add(int e)
  {
    int[] elements = this.elements;
    if (size == elements.length)
    {
      // Grows by 1.75 times, so 16 becomes 28; the floor of 8 keeps small sizes such as 1 or 4
      // from growing too little or not at all.
      elements =  this.growArray(Math.max(8, (int) (1.75f * size)));
    }
    // The local array points at the new one after growth, since growArray replaces the field.
    elements[size++] = e;
  }

  /**
   * Make sure the internal array is large enough to store the specified number of additional entries.
   *
   * @param count
   *          Number of additional entries to reserve.
   * @return The internal array.
   */
  public int[] reserve(int count)
  {
    if (size + count > elements.length)
    {
      // Grows to exactly size plus count, at least 8, with no extra room.
      return this.growArray(Math.max(8, size + count));
    }
    return elements;
  }
}
