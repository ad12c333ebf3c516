/*
 * Builds a tree of maps and lists from the tokens of a Lexer, using a table-driven state machine.
 * parse pulls one token per loop pass, and the current state plus the token type choose the next
 * state. Two LinkedLists, each used with its first element as the top, track the nesting: one
 * holds states, the other holds containers and any pending key. Containers come from an optional
 * ValueFactory, falling back to JsonObject and JsonArray. parseString and parseWithFactory wrap a
 * String and rethrow every failure unchecked, while the lexer, token and state live in fields that
 * setInput restarts before each parse.
 */
package parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import json.JsonArray;
import json.JsonObject;

public class Parser
{
    private LinkedList stack;
    /**
     * The lexer starts with no input; setInput hands it the reader before each parse.
     */
    private Lexer lexer = new Lexer(null);
    private Token token = null;
    /**
     * State 0 expects the first value, 1 means the top-level value is complete, 2 is inside a map
     * awaiting a key or close, 3 is inside a list, 4 holds a key awaiting its value, and -1 is an
     * error.
     */
    private int state = 0;

    /**
     * A null factory or a null result from it both give a JsonArray, so callers always get a
     * usable list.
     */
    private List resolveList(ValueFactory vf)
    {
        if (vf == null)
        {
            return new JsonArray();
        }
        List l = vf.createList();
        return l == null ? new JsonArray() : l;
    }

    /**
     * Same fallback as resolveList, giving a JsonObject when the factory is null or returns null.
     */
    private Map resolveMap(ValueFactory vf)
    {
        if (vf == null)
        {
            return new JsonObject();
        }
        Map l = vf.createMap();
        return l == null ? new JsonObject() : l;
    }

    private void nextToken() throws IOException, ParseException2
    {
        token = lexer.nextToken();
        // A null from the lexer becomes a type -1 token, so end of input is handled as an ordinary
        // token type and the loop condition can stop on it.
        if (token == null)
        {
            // end of input
            token = new Token(-1, null);
        }
    }

    /**
     * Reads the state of the enclosing container after a close; an empty stack yields -1, which
     * the loop reports as an error.
     */
    private int peekState(LinkedList stack)
    {
        if (stack.size() == 0)
            return -1;
        return ((Integer) stack.getFirst());
    }

    public int getPosition()
    {
        return lexer.getPosition();
    }

    /**
     * Returns the single top-level value, which may be a bare value, a map or a list. For
     * {"a":[1]}, with token types 1, 0, 6, 3, 0, 4, 2 and then end, the states run 0, 2, 4, 3,
     * back to 2 when the list closes, then 1 when the map closes, and end of input in state 1
     * returns the map.
     */
    public Object parse(Reader reader, ValueFactory valueFactory) throws IOException, ParseException2
    {
        setInput(reader);
        // These locals shadow the field of the same name, and all nesting for this call lives in
        // them.
        LinkedList stack = new LinkedList();
        LinkedList values = new LinkedList();
        do
        {
            nextToken();
            switch (state)
            {
                case -1:
                    throw new ParseException2(getPosition(), 1, token);
                case 0:
                    // Type 0 carries a plain value in token.value; type 1 opens a map and type 3
                    // opens a list, and each case pushes its state and the new container.
                    switch (token.type)
                    {
                        case 0:
                            state = 1;
                            stack.addFirst(new Integer(1));
                            values.addFirst(token.value);
                            break;
                        case 1:
                            state = 2;
                            stack.addFirst(new Integer(2));
                            values.addFirst(resolveMap(valueFactory));
                            break;
                        case 3:
                            state = 3;
                            stack.addFirst(new Integer(3));
                            values.addFirst(resolveList(valueFactory));
                            break;
                        default:
                            state = -1;
                    }
                    break;
                case 1:
                    // After the top-level value only end of input is accepted, so any further
                    // token fails.
                    if (token.type == -1)
                    {
                        return values.removeFirst();
                    }
                    else
                    {
                        throw new ParseException2(getPosition(), 1, token);
                    }
                case 2:
                    switch (token.type)
                    {
                        case 0:
                            // Only a String value can be a key; it sits on the values list above
                            // its map until state 4 stores it.
                            if (token.value instanceof String)
                            {
                                String key = (String) token.value;
                                values.addFirst(key);
                                state = 4;
                                stack.addFirst(new Integer(4));
                            }
                            else
                            {
                                state = -1;
                            }
                            break;
                        case 2:
                            // Type 2 closes the map. With more than one value the map is nested
                            // and already attached to its parent, so it is popped and the parent's
                            // state resumes; otherwise it is the top-level map and is left for
                            // state 1 to return.
                            if (values.size() > 1)
                            {
                                stack.removeFirst();
                                values.removeFirst();
                                state = peekState(stack);
                            }
                            else
                            {
                                state = 1;
                            }
                            break;
                        case 5:
                            // separator, nothing to do
                            break;
                        default:
                            state = -1;
                    }
                    break;
                case 3:
                    switch (token.type)
                    {
                        // Plain values are appended to the list at the top of the values list.
                        case 0:
                            ((List) values.getFirst()).add(token.value);
                            break;
                        case 4:
                            // Type 4 closes the list, following the same nested or top-level rule
                            // as a map close in state 2.
                            if (values.size() > 1)
                            {
                                stack.removeFirst();
                                values.removeFirst();
                                state = peekState(stack);
                            }
                            else
                            {
                                state = 1;
                            }
                            break;
                        // A nested map or list is added to the current list before being pushed,
                        // so it is already in place when it closes.
                        case 1:
                            state = 2;
                            stack.addFirst(new Integer(2));
                            Map l = resolveMap(valueFactory);
                            ((List) values.getFirst()).add(l);
                            values.addFirst(l);
                            break;
                        case 3:
                            state = 3;
                            stack.addFirst(new Integer(3));
                            List l2 = resolveList(valueFactory);
                            ((List) values.getFirst()).add(l2);
                            values.addFirst(l2);
                            break;
                        case 5:
                            // separator, nothing to do
                            break;
                        default:
                            state = -1;
                    }
                    break;
                case 4:
                    switch (token.type)
                    {
                        // A plain value completes the entry: the key's state and the key itself
                        // are popped, which leaves the parent map on top for the put.
                        case 0:
                        {
                            stack.removeFirst();
                            String key = (String) values.removeFirst();
                            Map parent = (Map) values.getFirst();
                            parent.put(key, token.value);
                            state = peekState(stack);
                            break;
                        }
                        // A map or list as the value replaces the key's state 4 with the new
                        // container's state, after the empty container is stored under the key.
                        case 1:
                        {
                            stack.removeFirst();
                            String key = (String) values.removeFirst();
                            Map parent = (Map) values.getFirst();
                            Map val = resolveMap(valueFactory);
                            parent.put(key, val);
                            state = 2;
                            stack.addFirst(new Integer(2));
                            values.addFirst(val);
                            break;
                        }
                        case 3:
                        {
                            stack.removeFirst();
                            String key = (String) values.removeFirst();
                            Map parent = (Map) values.getFirst();
                            List val = resolveList(valueFactory);
                            parent.put(key, val);
                            state = 3;
                            stack.addFirst(new Integer(3));
                            values.addFirst(val);
                            break;
                        }
                        // Type 6 sits between key and value and needs no action.
                        case 6:
                            // separator, nothing to do
                            break;
                        default:
                            state = -1;
                    }
                    break;
            }
            // Any transition that set -1 fails here with the current token, including a key that
            // is not a String, a close in the wrong container, or end of input inside a container.
            if (state == -1)
            {
                throw new ParseException2(getPosition(), 1, token);
            }
        }
        while (token.type != -1);
        throw new ParseException2(getPosition(), 1, token);
    }

    /**
     * Parses with the default JsonObject and JsonArray containers.
     */
    public Object parseString(String json )
    {
        return parseWithFactory(json, null);
    }

    /**
     * Wraps the string in a StringReader and turns an IOException into a ParseException2. Every
     * Throwable, checked or not, is rethrown through sneakyThrow, so callers see no declared
     * exceptions.
     */
    public Object parseWithFactory(String json, ValueFactory valueFactory)
    {
        try
        {
            StringReader in = new StringReader(json);
            try
            {
                return parse(in, valueFactory);
            }
            catch (IOException ex)
            {
                // should not happen
                throw new ParseException2(-1, 2, ex);
            }
        }
        catch (Throwable t)
        {
            // sneakyThrow always throws, so this throw statement only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * Clears the token and returns to state 0 so that a new parse starts from the beginning.
     */
    public void reset()
    {
        token = null;
        state = 0;
        stack = null;
    }

    /**
     * The lexer gets the new reader before reset clears the parser state.
     */
    public void setInput(Reader reader)
    {
        lexer.setInput(reader);
        reset();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is erased, so the cast does no check at run time and the original Throwable is thrown
        // as is; at the call site the compiler infers T as RuntimeException, so nothing has to be
        // declared.
        throw (T) thrown;
    }
}
