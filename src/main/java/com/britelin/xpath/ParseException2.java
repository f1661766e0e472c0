package com.britelin.xpath;

/**
 * Exception for parse errors. When created with token information,
 * its message names the token found and the tokens that were expected.
 */
public class ParseException2 extends Exception {

   /**
    * Creates an exception whose message is built from the
    * current token and the expected token sequences.
    */
   public ParseException2(Token currentTokenVal,
         int[][] expectedTokenSequencesVal,
         String[] tokenImageVal) {

      // The message is empty because getMessage builds the text from the token fields when
      // specified is true.
      super("");
      specified = true;
      currentToken = currentTokenVal;
      expectedTokenSequences = expectedTokenSequencesVal;
      tokenImage = tokenImageVal;
   }

   public ParseException2() {
      super();
      specified = false;
   }

   /** Constructor with message. */
   public ParseException2(String message) {
      super(message);
      specified = false;
   }

   /**
    * The last token consumed; the token following it is
    * the one reported as encountered.
    */
   public Token currentToken;

   /**
    * Each entry is a sequence of token kinds that
    * was expected at this point of the parse.
    */
   public int[][] expectedTokenSequences;

   /**
    * The images of the token kinds, indexed by kind.
    */
   public String[] tokenImage;

   // true if the message is to be built from the token information
   protected boolean specified;
   /**
    * Uses the platform line separator, or "\n" if the property is unset.
    */
   protected String lineSeparator = System.getProperty("line.separator", "\n");

   @Override
   public String getMessage() {
      if (!specified) {
         return super.getMessage();
      }

      String expected = "";
      // maxSize becomes the length of the longest expected sequence. It caps how many found tokens
      // are quoted.
      int maxSize = 0;
      for (int i = 0; i < expectedTokenSequences.length; i++) {
         if (maxSize < expectedTokenSequences[i].length) {
            maxSize = expectedTokenSequences[i].length;
         }
         for (int j = 0; j < expectedTokenSequences[i].length; j++) {
            expected += tokenImage[expectedTokenSequences[i][j]] + " ";
         }
         // A sequence whose last kind is not 0 is marked with "..." as open-ended.
         if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
            expected += "...";
         }
         expected += lineSeparator + "    ";
      }
      String retval = "Encountered \"";
      // currentToken is the last consumed token. The report quotes the tokens after it and gives
      // the position of the first of those.
      Token tok = currentToken.next;
      for (int i = 0; i < maxSize; i++) {
         if (i != 0) {
            retval += " ";
         }
         // A kind 0 token ends the quote early, shown by its image.
         if (tok.kind == 0) {
            retval += tokenImage[0];
            break;
         }
         retval += escapeString(tok.image);
         tok = tok.next;
      }
      retval += "\" at line " + currentToken.next.line + ", column " + currentToken.next.column;
      retval += "." + lineSeparator;
      if (expectedTokenSequences.length == 1) {
         retval += "Was expecting:" + lineSeparator + "    ";
      } else {
         retval += "Was expecting one of:" + lineSeparator + "    ";
      }
      retval += expected;
      return retval;
   }

   /**
    * Escapes the characters that cannot stand as they are
    * in an ASCII string literal.
    */
   protected String escapeString(String str) {
      StringBuffer retBuf = new StringBuffer();
      char ch;

      for (int i = 0; i < str.length(); i++) {
         switch (str.charAt(i)) {
            // NUL characters are dropped entirely.
            case 0:
               continue;
            case '\b':
               retBuf.append("\\b");
               continue;
            case '\t':
               retBuf.append("\\t");
               continue;
            case '\n':
               retBuf.append("\\n");
               continue;
            case '\f':
               retBuf.append("\\f");
               continue;
            case '\r':
               retBuf.append("\\r");
               continue;
            case '\"':
               retBuf.append("\\\"");
               continue;
            case '\'':
               retBuf.append("\\\'");
               continue;
            case '\\':
               retBuf.append("\\\\");
               continue;
            default:
               if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                  String s = "0000" + Integer.toString(ch, 16);
                  retBuf.append("\\u" + s.substring(s.length() - 4, s.length()));
               } else {
                  retBuf.append(ch);
               }
               continue;
         }
      }
      return retBuf.toString();
   }
}
