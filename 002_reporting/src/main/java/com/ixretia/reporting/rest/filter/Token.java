package com.ixretia.reporting.rest.filter;

import org.ixretia.reporting.persistency.CategoryFilter;

/**
 * Describes the input token stream.
 */

public class Token {
  /**
   * An integer that describes the kind of this token.
   */
  public int kind;

  /**
   * beginLine and beginColumn describe the position of the first character
   * of this token; endLine and endColumn describe the position of the
   * last character of this token.
   */
  public int beginLine, beginColumn, endLine, endColumn;

  /**
   * The string image of the token.
   */
  public String image;

  /**
   * A reference to the next regular (non-special) token from the input
   * stream.
   */
  public Token next;

  /**
   * Special token that occurs prior to this token, or null.
   */
  public Token specialToken;

  /**
   * Set when the token absorbs a preceding NOT during reduction; toString then prints "not "
   * before the image.
   */
  public boolean negative = false;

    /**
     * Created when the token is reduced as an AND or OR operator.
     */
    public CategoryFilter categoryFilter;

    /**
     * Set on a '=' token when "x=y" is reduced; the name is x and the value is y.
     */
    public String parameterName;

    public String parameterValue;

    public String category;
    
    /**
     *  Keep reduced subexpression type.
     */
    public int subexpressionType;

  /**
   * Returns the image, prefixed with "not " when negated.
   */
  @Override
  public String toString()
  {

      String ret = (negative ? "not " : "")
          + image;

      return ret;
  }

  /**
   * Returns a new Token object regardless of the kind.
   */
  public static final Token newToken(int ofKind)
  {
    // ofKind is ignored; the token keeps kind 0 until the caller sets it.
    switch(ofKind)
    {
      default : return new Token();
    }
  }

}
