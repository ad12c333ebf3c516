/*
 * Evaluates an arithmetic expression string by recursive descent: parse primes the first
 * character, parseExpression handles addition and subtraction, parseTerm multiplication and
 * division, and parseFactor signs, numbers, variables, one-argument functions, parentheses, powers
 * and a trailing percent. All of them share the cursor fields position and currentChar, which only
 * next() advances, so an instance is used up by one parse() call. The four basic operations go
 * through BigDecimal built from each double's decimal string, so 0.1+0.2 gives 0.3 rather than
 * 0.30000000000000004.
 */
package app.util2;

import java.math.BigDecimal;
import java.util.HashMap;

public class ExpressionParser {
    /**
     * The character at position, or -1 once the cursor is past the end; kept as an int so that -1
     * can never equal an operator.
     */
    int currentChar;
    private String expression;
    /**
     * Starts at -1 so that the first next() in parse lands on index 0.
     */
    int position = -1;

    /**
     * Raw map from names to values; a hit is cast to double, so a value that is not a Double fails
     * with ClassCastException.
     */
    private HashMap variables;

    public ExpressionParser(String e) {
        this(e, null);
    }

    public ExpressionParser(String e, HashMap variables) {
        this.expression = e;
        this.variables = variables;
    }

    /**
     * Unlike currentChar this gives null outside the string; only the percent check uses it.
     */
    private Character peekChar() {
        if (position < 0 || position > expression.length() - 1)
            return null;
        return expression.charAt(position);
    }

    double add2(double a, double b) {
        // Each helper rebuilds its operands from Double.toString, so a NaN or infinite operand,
        // for example sqrt(-1)+1, throws NumberFormatException here.
        BigDecimal figurea = new BigDecimal(Double.toString(a));

        BigDecimal figureb = new BigDecimal(Double.toString(b));

        BigDecimal figurec = figurea.add(figureb);

        return figurec.doubleValue();
    }

    double divide2(double a, double b, int scale) {
        BigDecimal figurea = new BigDecimal(Double.toString(a));

        BigDecimal figureb = new BigDecimal(Double.toString(b));

        // Rounds half-up to scale decimals, so 1/3 at scale 10 gives 0.3333333333; a zero divisor
        // throws ArithmeticException.
        BigDecimal figurec = figurea.divide(figureb, scale, BigDecimal.ROUND_HALF_UP);

        return figurec.doubleValue();
    }

    /**
     * Skips spaces, then consumes currentChar only if it equals one of the candidates. This is the
     * only place spaces are skipped, which is why parseFactor tries the sign matches before it
     * reads a number or name.
     */
    boolean matchAny(int[] match) {
        while (currentChar == ' ') next();
        for (int m : match) {
            if (currentChar == m) {
                next();
                return true;
            }
        }

        return false;
    }

    double multiply2(double a, double b) {
        BigDecimal figurea = new BigDecimal(Double.toString(a));

        BigDecimal figureb = new BigDecimal(Double.toString(b));

        BigDecimal figurec = figurea.multiply(figureb);

        return figurec.doubleValue();
    }

    void next() {
        currentChar = (++position < expression.length()) ? expression.charAt(position) : -1;
    }

    public double parse() {
        next();
        double x = parseExpression();
        // Anything left unparsed is an error: "2)" stops at ')' with position 1 < 2 and throws
        // "Unexpected: )". Trailing spaces are fine because the last matchAny already skipped
        // them.
        if (position < expression.length()) throw new RuntimeException("Unexpected: " + (char) currentChar);
        return x;
    }

    double parseExpression() {
        double x = parseTerm();
        for (; ; ) {
            // '_' and the full-width and dash variants are also accepted as minus.
            if (matchAny(new int[]{'+', '＋'})) x = add2(x, parseTerm()); // addition
            else if (matchAny(new int[]{'-', '_', '－', '—'})) x = subtract2(x, parseTerm()); // subtraction
            else return x;
        }
    }

    double parseFactor() {
        // Signs recurse, so "--3" gives 3, and "-2^2" gives -4 because the power is parsed inside
        // the negated factor.
        if (matchAny(new int[]{'+', '＋'})) return parseFactor();
        if (matchAny(new int[]{'-', '_', '－', '—'})) return -parseFactor();

        double x;
        // Taken after matchAny has skipped spaces, so it marks the first character of the number
        // or name.
        int startPos = this.position;
        if (!matchAny(new int[]{'(', '（'})) {
            // numbers//function
            if ((currentChar >= '0' && currentChar <= '9') || currentChar == '.' || currentChar == '。') { // number
                while ((currentChar >= '0' && currentChar <= '9') || currentChar == '.' || currentChar == '。')
                    next();
                // '。' counts as a decimal point. The loop accepts any run of digits and points, so
                // "1.2.3" gets this far and then Double.parseDouble throws NumberFormatException.
                x = Double.parseDouble(expression.substring(startPos, this.position).replace('。', '.')); //。：小数点
            } else if ((currentChar >= 'a' && currentChar <= 'z') || (currentChar >= 'A' && currentChar <= 'Z')) { // functions
                while ((currentChar >= 'a' && currentChar <= 'z') || (currentChar >= 'A' && currentChar <= 'Z'))
                    next();
                String varName = expression.substring(startPos, this.position);
                // A variable hit wins over a function of the same name. Variable lookup is
                // case-sensitive, while function names below match case-insensitively.
                if (variables != null && variables.containsKey(varName))
                    x = (double) variables.get(varName);
                else {
                    // The argument is the next factor, so "sin 30" and "sin(30)" both give 0.5.
                    // sin, cos and tan take degrees, while asin, acos and atan return radians.
                    x = parseFactor();

                    if (varName.equalsIgnoreCase("sqrt")) x = Math.sqrt(x);
                    else if (varName.equalsIgnoreCase("sin")) x = Math.sin(Math.toRadians(x));
                    else if (varName.equalsIgnoreCase("asin")) x = Math.asin(x);
                    else if (varName.equalsIgnoreCase("cos")) x = Math.cos(Math.toRadians(x));
                    else if (varName.equalsIgnoreCase("acos")) x = Math.acos(x);
                    else if (varName.equalsIgnoreCase("tan")) x = Math.tan(Math.toRadians(x));
                    else if (varName.equalsIgnoreCase("atan")) x = Math.atan(x);
                    else throw new RuntimeException("Not support function: " + varName);
                }
            } else {
                throw new RuntimeException("invalide char : " + (char) currentChar);
            }
        } else {
            // parentheses//brackets
            x = parseExpression();
            // The closing bracket is optional, so "(1+2" evaluates to 3.
            matchAny(new int[]{')', '）'});
        }

        // The exponent is parsed with parseFactor, which makes powers right-associative: 2^3^2
        // gives 2^9 = 512.
        if (matchAny(new int[]{'^', '∧', 'ʌ', '︿', '＾'})) x = Math.pow(x, parseFactor()); // exponentiation

        // peekChar does not skip spaces, so "50%" gives 0.5 but "50 %" leaves '%' unparsed and
        // parse throws.
        Character c = peekChar();
        if (c != null && (c == '%' || c == '％')) {
            x /= 100;
            next();
        }

        return x;
    }

    double parseTerm() {
        double x = parseFactor();
        for (; ; ) {
            // A bare 'x' also multiplies, so "2x3" gives 6.
            if (matchAny(new int[]{'*', '×', 'x'})) x = multiply2(x, parseFactor()); // multiplication
            else if (matchAny(new int[]{'/', '÷', '／'})) x = divide2(x, parseFactor(), 10); // division
            else return x;
        }
    }

    double subtract2(double a, double b) {
        BigDecimal figurea = new BigDecimal(Double.toString(a));

        BigDecimal figureb = new BigDecimal(Double.toString(b));

        BigDecimal figurec = figurea.subtract(figureb);

        return figurec.doubleValue();
    }
}
