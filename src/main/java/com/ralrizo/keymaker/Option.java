/*
 * A combo box item: the label the combo shows and the value the dialogs read back.
 */
package com.ralrizo.keymaker;

public class Option
{
  public String label;
  public int value;

  public Option( String label, int value )
  {
    this.label = label;
    this.value = value;
  }

  @Override
  public String toString()
  {
    return label;
  }
}
