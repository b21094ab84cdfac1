package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * Turns the numeric codes of an interaction entry into the texts and images shown for them.
 */
public interface InteractionMap
{
  String getDocumentationValue(int documentation);

  String getDocumentationShort(int documentation);

  String getDocumentationLong(int documentation);

  String getSignificanceValue(int significance);

  String getSignificanceShort(int significance);

  String getSignificanceLong(int significance);

  String getSeverityValue(int severity);

  String getSeverityShort(int severity);

  String getSeverityLong(int severity);

  String getOnsetValue(int onset);

  String getOnsetShort(int onset);

  String getOnsetLong(int onset);

  String getNoInteractionsImage();

  String getImage(int severity);
}
