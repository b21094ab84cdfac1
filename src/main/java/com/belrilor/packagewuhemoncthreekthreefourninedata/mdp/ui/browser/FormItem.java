package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.KeyValueTokenizer;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

/**
 * A form field parsed from a link made of FORM_PREFIX, a four-letter type, one separator
 * character, then key-value pairs.
 */
public class FormItem extends HtmlItem
{
	static String FORM_PREFIX = "artinart:FORM%";

	static String FORM_TYPE_SIAN = "SIAN", FORM_TYPE_FITB = "FITB",
					FORM_TYPE_OLMA = "OLMA", FORM_TYPE_ULMA = "ULMA",
					FORM_TYPE_BUTN = "BUTN", FORM_TYPE_FTAN = "FTAN";

	static String KEY_LABEL = "label", KEY_URL = "url",
					KEY_INCORRECT = "incorrect", KEY_ANSWER = "answer",
					KEY_OPTIONS = "options";

	private String formType, caption, targetUrl;

	private String[] answers;

	private long mask;

	/**
	 * Every FORM link counts except single-answer ones. The target must not be null.
	 */
	static boolean isEmbeddedField(String target)
	{
		return (target.startsWith(FORM_PREFIX) && !target
						.startsWith(FORM_PREFIX + FORM_TYPE_SIAN));
	}

	void parse(String link)
	{
		// form item type
		type = 17;

		if (link.startsWith(FORM_PREFIX))
		{
			String s = link.substring(FORM_PREFIX.length());

			// check for valid form type
			if (s.length() > 3)
			{

				formType = s.substring(0, 4);

				KeyValueTokenizer kvPairs;
				// Pairs start at index 5. The character at index 4 is skipped as a separator.
				if (s.length() > 5)
				{
					kvPairs = new KeyValueTokenizer(s.substring(5));
				}
				else
				{
					kvPairs = new KeyValueTokenizer("");
				}

				if (isButton())
				{
					// button item type
					type = 18;
					text = kvPairs.getValue(KEY_LABEL);
					targetUrl = kvPairs.getValue(KEY_URL);
					caption = kvPairs.getValue(KEY_INCORRECT);
				}
				else if (isSingleAnswer())
				{
					caption = kvPairs.getValue(KEY_INCORRECT);
				}
				else if (isFillInTheBlank())
				{
					// Holds one entry, which is null if the answer key is missing.
					answers = new String[] {kvPairs.getValue(KEY_ANSWER)};
				}
				else if (isFreeTextAnswer())
				{
					// free text answer item type
					type = 19;
				}
				else
				{// some kind of multiple answer question
					String options = kvPairs.getValue(KEY_OPTIONS);
					if (options != null)
					{
						StringParser st = new StringParser(options.trim());
						answers = st.tokens();
					}
				}
			}
		}
	}

	public boolean isSingleAnswer()
	{
		return FORM_TYPE_SIAN.equals(formType);
	}

	public boolean isFillInTheBlank()
	{
		return FORM_TYPE_FITB.equals(formType);
	}

	public boolean isOrderedMultipleAnswer()
	{
		return FORM_TYPE_OLMA.equals(formType);
	}

	public boolean isUnorderedMultipleAnswer()
	{
		return FORM_TYPE_ULMA.equals(formType);
	}

	public boolean isButton()
	{
		return FORM_TYPE_BUTN.equals(formType);
	}

	public boolean isFreeTextAnswer()
	{
		return FORM_TYPE_FTAN.equals(formType);
	}

	public String getText()
	{
		return text;
	}

	public String getUrl()
	{
		return targetUrl;
	}

	public String getCaption()
	{
		return (caption == null) ? "Incorrect..." : caption;
	}

	/**
	 * Buttons and free-text answers always pass. Other types fail when there are no expected
	 * answers.
	 */
	public boolean isCorrect()
	{
		boolean correct = false;

		if (isButton() || isFreeTextAnswer())
		{
			correct = true;
		}
		else if (answers != null && answers.length != 0)
		{
			String answer = text;

			if (isFillInTheBlank())
			{
				// Surrounding spaces are dropped and case is ignored.
				answer = answer.trim();
				correct = answer.equalsIgnoreCase(answers[0]);
			}
			else if (isOrderedMultipleAnswer())
			{ // one to one match
				// Words split on comma, space or semicolon, and empty tokens are skipped. Each
				// word must match the next answer in order, and every answer must be given.
				StringParser words = new StringParser(answer, ", ;");
				int count = 0;

				while (words.hasMoreTokens())
				{
					String word = words.nextToken();
					if (word.length() > 0)
					{
						if (count < answers.length
										&& word.equalsIgnoreCase(answers[count]))
						{
							++count;
						}
						else
						{
							return false;
						}
					}
				}

				return count == answers.length;
			}
			else if (isUnorderedMultipleAnswer())
			{
				StringParser words = new StringParser(answer, ", ;");

				// set one bit per expected answer; each match clears its bit
				mask = (-1L >>> (64 - answers.length));

				while (words.hasMoreTokens())
				{
					String word = words.nextToken();
					if (word.length() > 0)
					{
						if (!containsAnswer(word))
						{
							return false;
						}
					}
				}
				// True only if every word matched some answer and every expected answer was
				// matched. Repeated words are allowed.
				return mask == 0;
			}
		}

		return correct;
	}

	// method for unordered match
	private boolean containsAnswer(String answer)
	{
		boolean found = false;
		for (int i = 0; i < answers.length; i++)
		{
			if (answers[i].equalsIgnoreCase(answer))
			{
				found = true;
				// The first copy not yet matched is cleared. A duplicated answer needs the word
				// given once per copy.
				if ((mask & (1L << i)) != 0)
				{
					mask &= ~(1L << i);
					return true;
				}
			}
		}
		return found;
	}
}
