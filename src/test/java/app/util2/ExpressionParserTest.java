package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import org.junit.Test;

/** The calculator of the search box and of the workflow's calculator step. */
public class ExpressionParserTest {

    @Test
    public void evaluatesWithPrecedenceFullWidthSignsAndPercent() {
        assertEquals(27.0, new ExpressionParser("(1+2)×3^2").parse(), 0);
        assertEquals(0.3, new ExpressionParser("0.1＋0.2").parse(), 0);
        assertEquals(0.5, new ExpressionParser("50%").parse(), 0);
        assertEquals(2.0, new ExpressionParser("sqrt(4)").parse(), 0);
    }

    @Test
    public void bindsTheWorkflowArgumentsAsVariables() {
        HashMap<String, Double> args = new HashMap<>();
        args.put("a", 6.0);
        args.put("b", 4.0);
        assertEquals(1.5, new ExpressionParser("a/b", args).parse(), 0);
    }

    @Test
    public void rejectsTextThatIsNoExpression() {
        assertThrows(RuntimeException.class, () -> new ExpressionParser("hello").parse());
        assertThrows(RuntimeException.class, () -> new ExpressionParser("1)").parse());
    }
}
