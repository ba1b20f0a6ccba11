package ifs.fnd.ap;

/**
 * Assures that <code>getNext()</code> always returns a unique (and ascending) value.
 * This class is used to assure unique IDs in the framework.
 */
public final class Sequence
{
	private int value;

	/**
	 * Returns the current value and advances the sequence by one.
	 * 
	 * @return the current value of the sequence.
	 */
	public int getNext()
	{
		// Post-increment returns the current value and then advances. A new instance starts at 0,
		// and after setCurrent(10) calls return 10, 11, ...
		return value++;
	}

	/**
	 * Sets the value that the next call to <code>getNext()</code> returns.
	 * 
	 * @param value the new current value.
	 */
	public void setCurrent( int value )
	{
		this.value = value;
	}

}
