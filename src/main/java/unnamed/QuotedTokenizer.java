package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

public class QuotedTokenizer {
  // Variables for controlling the tokenization:
  public String input;
  public int pos;
  public int length;
  /**
   * Pushback stack: nextToken returns the last element first, before reading input. Nothing in
   * this class adds to it.
   */
  public Vector tokens = new Vector();

  /** Create the tokenizer, saving a copy of the input string. */
  public QuotedTokenizer( String str ) {
    input = str;
    pos = 0;
    length = str.length();
  }

  /** Return true if there are more tokens.  Quoting is respected. */
  public boolean hasMoreTokens() {
    if ( tokens.size() > 0 ) {
      return true;
    }
    skipWhitespace();
    return pos < length;
  }

  /** Return the next token.  Whitespace terminates a token, and quoted blocks are respected. */
  public String nextToken() {
    if ( tokens.size() > 0 ) {
      String t = (String)tokens.elementAt( tokens.size() - 1 );
      tokens.removeElementAt( tokens.size() - 1 );
      return t;
    }
    skipWhitespace();
    int start = pos;
    if ( pos >= length ) {
      throw new NoSuchElementException();
    }
    // Three token kinds: a quoted block, a lone '=', or a word up to whitespace or '='. a="b c" ->
    // a, =, b c.
    char elm = input.charAt( pos );
    // First char says if quoted or not:
    if ( elm == '\"' ) {
      pos++;
    } else if ( "=".indexOf( elm ) >= 0 ) {
      // A single '=' is a token by itself:
      ++pos;
      String s = input.substring( start, pos );
      return s;
    } else {
      // Otherwise read up to whitespace or '=':
      while ( pos < length && "=".indexOf( input.charAt( pos ) ) < 0
              && !Character.isWhitespace( input.charAt( pos ) ) ) {
        pos++;
      }
      String s = input.substring( start, pos );
      return s;
    } // Else have a quoted block.
    // Get simple quoted block...
    boolean esc = false;
    while ( pos < length ) {
      char c = input.charAt( pos++ );
      // A backslash skips the next character, so \" does not close the block. If any escape was
      // seen, all backslashes are dropped from the result.
      if ( c == '\\' ) {
        if ( pos < length ) {
          pos++;
        }
        esc = true;
      }
      if ( c == '\"' ) {
        // Got the close quote...
        if ( esc ) {
          StringBuffer b = new StringBuffer();
          for ( int i = start + 1; i < pos - 1; i++ ) {
            char d = input.charAt( i );
            if ( d != '\\' ) {
              b.append( d );
            }
          }
          String s = b.toString();
          return s;
        } else {
          String s = input.substring( start + 1, pos - 1 );
          return s;
        }
      }
    }
    // An unterminated quote returns the rest of the input, including the opening quote.
    String s = input.substring( start, pos );
    return s;
  }

  public final void skipWhitespace() {
    while ( pos < length && Character.isWhitespace( input.charAt( pos ) ) ) {
      pos++;
    }
  }
}
