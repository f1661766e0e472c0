package com.britelin.xpath;

/**
* Describes the input token stream.
*/

public class Token {

        /**
* An integer that describes the kind of this token.
*/
    public int kind;

    /**
* line and column describe the position of the first character
* of this token; endLine and endColumn describe the position of the
* last character of this token.
*/
    public int line, column;
    public int endLine, endColumn;

    /**
* The string image of the token.
*/
    public String image;

    /**
* A reference to the next token.
*/
    public Token next;

    /**
* A reference to a special token preceding this token.
*/
    public Token specialToken;

    /**
* Returns the image.
*/
    public final String toString() {return image;}


    /**
* Returns a new Token object.
*/
    public static final Token newToken(int ofKind) {
        // Every kind produces a plain Token. ofKind is not stored, so kind stays 0 until the
        // caller sets it.
        switch(ofKind)
        {
default :
            return new Token();
        }
    }

}
