/*
 * Marker for a raw Comparator type, accepted by ArraysImpl.sort for object arrays.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl;

import java.util.Comparator;

public interface ComparatorImpl extends Comparator
{
}
