package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * Answer state that subclasses fill in; this class only exposes it.
 */
public abstract class CMEAnswer {

  protected int sequence;
  protected int type;
  protected int[] options;
  protected String text;
  protected boolean correct;

  /**
   * Retrieve the type of this answer.
   */
  public int getType() {
    return this.type;
  }

  /**
   * Retrieve the sequence number specified in this CMEAnswer.
   */
  public int getSequence() {
    return this.sequence;
  }

  /**
   * Retrieve the single option number referenced by this answer.
   */
  public int getOption() {
    // Returns -1 when options is null, empty, or holds more than one entry.
    return this.options != null && this.options.length == 1 ? this.options[0] : -1;
  }

  /**
   * Retrieve the list of option numbers referenced by this answer.
   */
  public int[] getOptions() {
    return this.options;
  }

  /**
   * Retrieve the text associated with this answer.
   */
  public String getText() {
    return this.text;
  }

  /**
   * Return true if this answer is a correct answer
   */
  public boolean isCorrect() {
    return this.correct;
  }

}
