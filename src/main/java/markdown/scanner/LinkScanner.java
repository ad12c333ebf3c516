package markdown.scanner;

public abstract class LinkScanner {
    public static int parseLinkDestination(CharSequence s, int pos) {
        if (pos >= s.length()) {
            return -1;
        } else if (s.charAt(pos) == '<') {
            ++pos;
            while (true) {
                if (pos >= s.length()) {
                    return -1;
                }

                char c = s.charAt(pos);
                if (c == '\n') {
                    return -1;
                } else if (c == '<') {
                    return -1;
                } else if (c == '>') {
                    return pos + 1;
                } else if (c == '\\') {
                    ++pos;
                    if (EscapeScanner.isEscapable(s, pos)) {
                        ++pos;
                    }
                } else {
                    ++pos;
                }
            }
        } else {
            return parseRawLinkDestination(s, pos);
        }
    }

    private static int parseRawLinkDestination(CharSequence s, int start) {
        int pos = start;
        int nestedParens = 0;

        char c;
        while (pos < s.length()) {
            c = s.charAt(pos);
            switch (c) {
                case '\u0000':
                case ' ':
                    if (pos == start) {
                        return -1;
                    }

                    return pos;
                case '\\':
                    ++pos;
                    if (EscapeScanner.isEscapable(s, pos)) {
                        ++pos;
                    }
                    break;
                case '(':
                    ++nestedParens;
                    if (nestedParens > 32) {
                        return -1;
                    }

                    ++pos;
                    break;
                case ')':
                    if (nestedParens == 0) {
                        return pos;
                    }

                    --nestedParens;
                    ++pos;
                    break;
                default:
                    if (Character.isISOControl(c)) {
                        if (pos == start) {
                            return -1;
                        }

                        return pos;
                    }

                    ++pos;
            }
        }

        return s.length();
    }

    public static int parseLinkLabel(CharSequence s, int start) {
        for(int i = start; i < s.length(); ++i) {
            switch (s.charAt(i)) {
                case '[':
                    return -1;
                case '\\':
                    if (EscapeScanner.isEscapable(s, i + 1)) {
                        ++i;
                    }
                    break;
                case ']':
                    return i;
            }
        }

        return s.length();
    }

    public static int parseLinkTitle(CharSequence s, int pos) {
        if (pos >= s.length()) {
            return -1;
        } else {
            char endCharacter;
            switch (s.charAt(pos)) {
                case '"':
                    endCharacter = '"';
                    break;
                case '\'':
                    endCharacter = '\'';
                    break;
                case '(':
                    endCharacter = ')';
                    break;
                default:
                    return -1;
            }

            int afterContent = scanLinkTitleContent(s, pos + 1, endCharacter);
            if (afterContent == -1) {
                return -1;
            } else {
                return afterContent < s.length() && s.charAt(afterContent) == endCharacter ? afterContent + 1 : -1;
            }
        }
    }

    public static int scanLinkTitleContent(CharSequence s, int pos, char endCharacter) {
        for(int i = pos; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (EscapeScanner.isEscapable(s, i + 1)) {
                    ++i;
                    continue;
                }
            }

            if (c == endCharacter) {
                return i;
            }

            if (endCharacter == ')' && c == '(') {
                return -1;
            }
        }

        return s.length();
    }
}
