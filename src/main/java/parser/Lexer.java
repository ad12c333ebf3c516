package parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits JSON text into Tokens for Parser; nextToken returns null at end of input.
 */
public class Lexer
{
    private Reader reader;
    private int position;
    private int pending = -2;

    public Lexer(Reader reader)
    {
        setInput(reader);
    }

    public void setInput(Reader reader)
    {
        this.reader = reader;
        position = 0;
        pending = -2;
    }

    public int getPosition()
    {
        return position;
    }

    private int read() throws IOException
    {
        int c = pending != -2 ? pending : reader.read();
        pending = -2;
        if (c != -1)
            position++;
        return c;
    }

    private void unread(int c)
    {
        pending = c;
        if (c != -1)
            position--;
    }

    public Token nextToken() throws IOException, ParseException2
    {
        int c;
        do
        {
            c = read();
        }
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
        switch (c)
        {
            case -1:
                return null;
            case '{':
                return new Token(1, null);
            case '}':
                return new Token(2, null);
            case '[':
                return new Token(3, null);
            case ']':
                return new Token(4, null);
            case ',':
                return new Token(5, null);
            case ':':
                return new Token(6, null);
            case '"':
                return new Token(0, readString());
        }
        StringBuilder sb = new StringBuilder();
        while (c != -1 && "{}[],: \t\n\r\"".indexOf(c) < 0)
        {
            sb.append((char) c);
            c = read();
        }
        unread(c);
        String word = sb.toString();
        switch (word)
        {
            case "true":
                return new Token(0, Boolean.TRUE);
            case "false":
                return new Token(0, Boolean.FALSE);
            case "null":
                return new Token(0, null);
        }
        try
        {
            if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0)
                return new Token(0, Long.valueOf(word));
            return new Token(0, Double.valueOf(word));
        }
        catch (NumberFormatException e)
        {
            throw new ParseException2(position, 3, word);
        }
    }

    private String readString() throws IOException, ParseException2
    {
        StringBuilder sb = new StringBuilder();
        for (int c = read(); c != '"'; c = read())
        {
            if (c == -1)
                throw new ParseException2(position, 3, "unterminated string");
            if (c == '\\')
            {
                c = read();
                switch (c)
                {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u':
                        char[] hex = new char[4];
                        for (int i = 0; i < 4; i++)
                            hex[i] = (char) read();
                        try
                        {
                            c = Integer.parseInt(new String(hex), 16);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ParseException2(position, 3, new String(hex));
                        }
                        break;
                    case -1:
                        throw new ParseException2(position, 3, "unterminated string");
                }
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
