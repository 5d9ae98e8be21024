package de.lanrovia.util;

/**
 * A {@link Pair} with a third value.
 */
public class Triple<T1, T2, T3> extends Pair<T1, T2>
{
	private T3 third;

	public Triple()
	{
		super();
	}

	public Triple( T1 first, T2 second, T3 third )
	{
		super( first, second );
		this.third = third;
	}

	public T3 third() { return third; }

	public void setThird( T3 third ) { this.third = third; }
}
