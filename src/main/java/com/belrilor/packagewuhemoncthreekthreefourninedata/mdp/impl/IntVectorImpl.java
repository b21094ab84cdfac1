/*
 * Growable list of ints kept as boxed Integers in a Vector. toArray unboxes them into a new int
 * array in insertion order.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl;

import java.util.Vector;

public class IntVectorImpl
{
	private Vector<Integer> intVector;

	public IntVectorImpl()
	{
		intVector = new Vector<Integer>();
	}


	public void addElement(int i)
	{
		intVector.add(new Integer(i));
	}


	public boolean contains(int i)
	{
		// Autoboxes i and matches by Integer.equals.
		return(intVector.contains(i));
	}


	public int[] toArray()
	{
		Integer[] objArray = intVector.toArray(new Integer[0]);
		int n = objArray.length;
		int[] intArray = new int[n];
		for(int i = 0; i < n; i++)
			intArray[i] = objArray[i];
		return(intArray);
	}

}
