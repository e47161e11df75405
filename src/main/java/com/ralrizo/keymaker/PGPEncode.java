/*
 * The encoding a key ring store was read in and is written back in. getDecodeStream sets the
 * detected type on load, and the stores' save methods read it to pick binary, ASCII armor or
 * EBCDIC armor with one of four line-ending bytes.
 */
package com.ralrizo.keymaker;

public class PGPEncode
{
  /**
   * BINARY and ASCII are plain and armored data; each EBCDIC type is armor in CP037 whose lines
   * end with the byte its name gives.
   */
  public enum Type
  {
    BINARY, ASCII, EBCDIC_25, EBCDIC_15, EBCDIC_0A, EBCDIC_0D
  }

  protected Type type;

  public PGPEncode( Type type )
  {
    this.type = type;
  }

  public Type getType()
  {
    return type;
  }

  public void setType( Type type )
  {
    this.type = type;
  }
}
