/*
 * Sorts object arrays with a ComparatorImpl, and int ranges with or without a parallel "shadow"
 * array. The shadow sort pairs each int with its shadow entry in a SortHolder, sorts the holders
 * by int value, then writes both arrays back.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl;

import java.util.Arrays;
import java.util.Comparator;

public class ArraysImpl
{
	public ArraysImpl()
	{
	}

	public static final void sort(Object[] objArray, ComparatorImpl comparator)
	{
		Arrays.sort(objArray, comparator);
	}

	private static class SortHolder implements Comparator
	{
		public int value;
		public Object shadow;
		public SortHolder(int value, Object shadow)
		{
			this.value = value;
			this.shadow = shadow;
		}

		public int compare(Object o1, Object o2)
		{
			return((SortHolder)o1).value - ((SortHolder)o2).value;
		}
	}

	public static final void sort(int[] aArray, int begin, int count)
	{
		// The range ends at begin+count, which is excluded, so count 0 sorts nothing.
		Arrays.sort(aArray, begin, begin+count);
	}

	// sorts aArray[begin..begin+count) and moves the shadow entries along with their values
	public static final void sort(int[] aArray, int begin, int count, Object[] shadow)
	{
		// Skipping count <= 0 also avoids reading holder[0] from an empty array.
		if(count > 0)
		{
			SortHolder[] holder = new SortHolder[count];
			for(int i = begin, n = begin+count, h = 0; i < n; i++, h++)
				holder[h] = new SortHolder(aArray[i], shadow[i]);
			// holder[0] is used only as the comparator, because compare reads the two arguments
			// and never its own fields. For example, values [3,1,2] with shadows [a,b,c] become
			// [1,2,3] and [b,c,a].
			Arrays.sort(holder, 0, count, holder[0]);
			for(int i = begin, n = begin+count, h = 0; i < n; i++, h++)
			{
				SortHolder sh = holder[h];
				aArray[i] = sh.value;
				shadow[i] = sh.shadow;
			}
		}
	}
}
