/*
 * Maps int keys to objects by boxing each key into an Integer in one Hashtable, which every method
 * reads or changes.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class IntHashtableImpl
{
	Hashtable<Integer, Object> intHashtable;

	public IntHashtableImpl()
	{
		intHashtable = new Hashtable<Integer, Object>();
	}

	public void put(int i, Object o)
	{
		// Hashtable rejects null values, so a null o throws NullPointerException.
		intHashtable.put(new Integer(i), o);
	}

	public Object get(int i)
	{
		return intHashtable.get(new Integer(i));
	}

	public Enumeration elements()
	{
		return(intHashtable.elements());
	}

	public boolean containsKey(int i)
	{
		return intHashtable.containsKey(new Integer(i));
	}

	public Object remove(int i)
	{
		return intHashtable.remove(new Integer(i));
	}

	public int size()
	{
		return intHashtable.size();
	}


	/**
	 * Copies the keys in Hashtable iteration order, not sorted order.
	 */
	public void keysToArray(int[] intArray)
	{
		Set<Integer> keys = intHashtable.keySet();
		Integer[] objArray = keys.toArray(new Integer[0]);
		int n = objArray.length;
		// The caller must size intArray to exactly size(). Any other length throws before anything
		// is copied.
		if(n != intArray.length)
			throw new IndexOutOfBoundsException();
		for(int i = 0; i < n; i++)
			intArray[i] = objArray[i];
	}
}
