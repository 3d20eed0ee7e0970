/*
 * Parses and computes an expression in one pass by recursive descent: evaluate makes a Parser over
 * the text, and each parse method handles one precedence level and calls the next tighter one, so
 * values are computed as the text is read and no tree is built. The only moving state of a Parser
 * is mPos, which take and skipSpace advance past whitespace and matched tokens. A variable's text
 * from the resolver is read as a number or, failing that, evaluated by a fresh Parser one level
 * deeper, and MAX_DEPTH stops variables that refer to each other.
 */
package com.belbelio.eclipse.toolkit.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates arithmetic expressions over variables supplied by a VariableResolver.
 * <p>
 * Grammar, loosest binding first: c ? a : b; ||; &&; == != &lt; &lt;= &gt; &gt;=; + -; * / %; unary - + !;
 * numbers (decimal, 0x hexadecimal, exponent), parentheses, variables (names of letters, digits, _, $
 * and .), and the functions abs, min, max, sqrt, pow, log, log10, exp, floor, ceil, round. A variable's
 * value may itself be an expression. Truth values are 1 and 0; any non-zero value counts as true.
 */
public class Evaluator
{
    /**
     * Deepest nesting of variable values allowed; depths 0 through 32 are evaluated, so a cycle
     * such as a = b, b = a fails on its 34th nested evaluation with an EvaluationException, not a
     * stack overflow.
     */
    private static final int MAX_DEPTH = 32;

    /**
     * May be null; resolve then reports every variable as unknown.
     */
    private final VariableResolver mResolver;

    public Evaluator(VariableResolver resolver)
    {
        mResolver = resolver;
    }

    /**
     * @return the value of the expression
     * @throws EvaluationException if the expression is malformed or uses an unknown variable or
     *             function
     */
    public double evaluateToNumber(String expression) throws EvaluationException
    {
        return evaluate(expression, 0);
    }

    /**
     * depth counts how many variable values enclose this text; the top-level call passes 0.
     */
    private double evaluate(String expression, int depth) throws EvaluationException
    {
        if (expression == null)
        {
            throw new EvaluationException("No expression"); //$NON-NLS-1$
        }
        if (depth > MAX_DEPTH)
        {
            throw new EvaluationException("Variables refer to each other: " + expression); //$NON-NLS-1$
        }
        final Parser parser = new Parser(expression, depth);
        final double result = parser.parseConditional();
        // Trailing whitespace is allowed, but any other leftover text is an error, so '1 2' fails
        // with Unexpected '2' instead of yielding 1.
        parser.skipSpace();
        if (parser.mPos != expression.length())
        {
            throw new EvaluationException("Unexpected '" + expression.substring(parser.mPos) + "' in " + expression); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    /**
     * Inner (non-static) class so resolve can reach mResolver and the enclosing evaluate; one
     * Parser reads one text once, with mPos only moving forward.
     */
    private final class Parser
    {
        private final String mText;
        private final int mDepth;
        private int mPos;

        Parser(String text, int depth)
        {
            mText = text;
            mDepth = depth;
        }

        void skipSpace()
        {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
            {
                mPos++;
            }
        }

        /**
         * Skips whitespace, then consumes the token only if the text continues with it; callers
         * test longer tokens first where one is a prefix of another.
         */
        boolean take(String token)
        {
            skipSpace();
            if (mText.startsWith(token, mPos))
            {
                mPos += token.length();
                return true;
            }
            return false;
        }

        /**
         * Both branches are parsed and computed whatever the condition, since the text must be
         * read past them, so an error in the unused branch still throws. The false branch
         * recurses, so a ? b : c ? d : e groups as a ? b : (c ? d : e).
         */
        double parseConditional() throws EvaluationException
        {
            final double condition = parseOr();
            if (take("?")) //$NON-NLS-1$
            {
                final double whenTrue = parseConditional();
                if (!take(":")) //$NON-NLS-1$
                {
                    throw error("Expected ':'"); //$NON-NLS-1$
                }
                final double whenFalse = parseConditional();
                return condition != 0 ? whenTrue : whenFalse;
            }
            return condition;
        }

        double parseOr() throws EvaluationException
        {
            double left = parseAnd();
            // The right side is always parsed and computed, and the result is forced to 1 or 0: 2
            // || 0 gives 1.
            while (take("||")) //$NON-NLS-1$
            {
                final double right = parseAnd();
                left = (left != 0 || right != 0) ? 1 : 0;
            }
            return left;
        }

        double parseAnd() throws EvaluationException
        {
            double left = parseComparison();
            // As with ||, both sides are computed: 3 && 4 gives 1.
            while (take("&&")) //$NON-NLS-1$
            {
                final double right = parseComparison();
                left = (left != 0 && right != 0) ? 1 : 0;
            }
            return left;
        }

        /**
         * Comparisons chain left to right on the 1/0 result: 1 < 2 < 3 is (1 < 2) < 3, that is 1 <
         * 3, giving 1, while 3 > 2 > 1 gives 0.
         */
        double parseComparison() throws EvaluationException
        {
            double left = parseSum();
            while (true)
            {
                // Two-character operators are tried before < and >, so '<=' is not read as '<'
                // followed by a stray '='.
                if (take("==")) //$NON-NLS-1$
                {
                    left = left == parseSum() ? 1 : 0;
                }
                else if (take("!=")) //$NON-NLS-1$
                {
                    left = left != parseSum() ? 1 : 0;
                }
                else if (take("<=")) //$NON-NLS-1$
                {
                    left = left <= parseSum() ? 1 : 0;
                }
                else if (take(">=")) //$NON-NLS-1$
                {
                    left = left >= parseSum() ? 1 : 0;
                }
                else if (take("<")) //$NON-NLS-1$
                {
                    left = left < parseSum() ? 1 : 0;
                }
                else if (take(">")) //$NON-NLS-1$
                {
                    left = left > parseSum() ? 1 : 0;
                }
                else
                {
                    return left;
                }
            }
        }

        /**
         * Left-associative: 8 - 3 - 2 is (8 - 3) - 2 = 3. '5 - -2' works because the right operand
         * goes through parseUnary, giving 7.
         */
        double parseSum() throws EvaluationException
        {
            double left = parseProduct();
            while (true)
            {
                if (take("+")) //$NON-NLS-1$
                {
                    left += parseProduct();
                }
                else if (take("-")) //$NON-NLS-1$
                {
                    left -= parseProduct();
                }
                else
                {
                    return left;
                }
            }
        }

        /**
         * % is the floating-point remainder, taking the sign of the left side: -7 % 3 gives -1.
         * Dividing by zero yields an infinity or NaN, not an exception.
         */
        double parseProduct() throws EvaluationException
        {
            double left = parseUnary();
            while (true)
            {
                if (take("*")) //$NON-NLS-1$
                {
                    left *= parseUnary();
                }
                else if (take("/")) //$NON-NLS-1$
                {
                    left /= parseUnary();
                }
                else if (take("%")) //$NON-NLS-1$
                {
                    left %= parseUnary();
                }
                else
                {
                    return left;
                }
            }
        }

        /**
         * Unary operators bind tighter than * and /, so -2 * 3 is (-2) * 3, and they nest: --4
         * gives 4, !!5 gives 1.
         */
        double parseUnary() throws EvaluationException
        {
            if (take("-")) //$NON-NLS-1$
            {
                return -parseUnary();
            }
            if (take("+")) //$NON-NLS-1$
            {
                return parseUnary();
            }
            skipSpace();
            // '!' counts as negation only when a character other than '=' follows; a '!' at the
            // very end falls through to parsePrimary, which rejects it.
            if (mPos + 1 < mText.length() && mText.charAt(mPos) == '!' && mText.charAt(mPos + 1) != '=')
            {
                mPos++;
                return parseUnary() == 0 ? 1 : 0;
            }
            return parsePrimary();
        }

        /**
         * Dispatches on the first non-blank character: '(' opens a nested full expression, a digit
         * or '.' starts a number, a name start begins a variable or function name, and anything
         * else is an error.
         */
        double parsePrimary() throws EvaluationException
        {
            skipSpace();
            if (mPos >= mText.length())
            {
                throw error("Unexpected end"); //$NON-NLS-1$
            }
            final char c = mText.charAt(mPos);
            if (c == '(')
            {
                mPos++;
                final double value = parseConditional();
                if (!take(")")) //$NON-NLS-1$
                {
                    throw error("Expected ')'"); //$NON-NLS-1$
                }
                return value;
            }
            if (Character.isDigit(c) || c == '.')
            {
                return parseNumber();
            }
            if (isNameStart(c))
            {
                final int start = mPos;
                // Names may hold '.', so a.b is read as one variable name.
                while (mPos < mText.length() && isNamePart(mText.charAt(mPos)))
                {
                    mPos++;
                }
                final String name = mText.substring(start, mPos);
                // A name followed by '(' is a function call, with blanks allowed between since
                // take skips them, so 'abs (x)' calls abs; otherwise the name is a variable.
                if (take("(")) //$NON-NLS-1$
                {
                    return callFunction(name, parseArguments());
                }
                return resolve(name);
            }
            throw error("Unexpected '" + c + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Scans the longest run that looks like a number and lets the library parsers judge it, so
         * runs such as '1.2.3' or a lone '.' become Bad number.
         */
        double parseNumber() throws EvaluationException
        {
            final int start = mPos;
            // Hex digits are read as an unsigned 64-bit value and widened to double: 0xff gives
            // 255, while '0x' with no digits or a value too large for 64 bits fails as Bad number.
            if (mText.startsWith("0x", mPos) || mText.startsWith("0X", mPos)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                mPos += 2;
                while (mPos < mText.length() && Character.digit(mText.charAt(mPos), 16) >= 0)
                {
                    mPos++;
                }
                try
                {
                    return Long.parseUnsignedLong(mText.substring(start + 2, mPos), 16);
                }
                catch (NumberFormatException e)
                {
                    throw error("Bad number"); //$NON-NLS-1$
                }
            }
            while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.'))
            {
                mPos++;
            }
            // An exponent is taken only if a digit follows the e and optional sign: 2e3 gives
            // 2000, while in '2e' the e is left unread and evaluate reports it as unexpected.
            if (mPos < mText.length() && (mText.charAt(mPos) == 'e' || mText.charAt(mPos) == 'E'))
            {
                int p = mPos + 1;
                if (p < mText.length() && (mText.charAt(p) == '+' || mText.charAt(p) == '-'))
                {
                    p++;
                }
                if (p < mText.length() && Character.isDigit(mText.charAt(p)))
                {
                    mPos = p;
                    while (mPos < mText.length() && Character.isDigit(mText.charAt(mPos)))
                    {
                        mPos++;
                    }
                }
            }
            try
            {
                return Double.parseDouble(mText.substring(start, mPos));
            }
            catch (NumberFormatException e)
            {
                throw error("Bad number"); //$NON-NLS-1$
            }
        }

        /**
         * Called after the opening '('; an immediate ')' gives no arguments, else it reads
         * comma-separated full expressions, so max(1, 2 ? 3 : 4, 5) gets the three values 1, 3 and
         * 5.
         */
        List<Double> parseArguments() throws EvaluationException
        {
            final List<Double> arguments = new ArrayList<>();
            if (take(")")) //$NON-NLS-1$
            {
                return arguments;
            }
            do
            {
                arguments.add(Double.valueOf(parseConditional()));
            }
            while (take(",")); //$NON-NLS-1$
            if (!take(")")) //$NON-NLS-1$
            {
                throw error("Expected ')'"); //$NON-NLS-1$
            }
            return arguments;
        }

        /**
         * Names match case-sensitively, so ABS is unknown. round yields the long from Math.round,
         * widened back to double.
         */
        double callFunction(String name, List<Double> args) throws EvaluationException
        {
            switch (name)
            {
            case "abs": //$NON-NLS-1$
                return Math.abs(arg(name, args, 1, 0));
            case "sqrt": //$NON-NLS-1$
                return Math.sqrt(arg(name, args, 1, 0));
            case "log": //$NON-NLS-1$
                return Math.log(arg(name, args, 1, 0));
            case "log10": //$NON-NLS-1$
                return Math.log10(arg(name, args, 1, 0));
            case "exp": //$NON-NLS-1$
                return Math.exp(arg(name, args, 1, 0));
            case "floor": //$NON-NLS-1$
                return Math.floor(arg(name, args, 1, 0));
            case "ceil": //$NON-NLS-1$
                return Math.ceil(arg(name, args, 1, 0));
            case "round": //$NON-NLS-1$
                return Math.round(arg(name, args, 1, 0));
            case "pow": //$NON-NLS-1$
                return Math.pow(arg(name, args, 2, 0), arg(name, args, 2, 1));
            case "min": //$NON-NLS-1$
            case "max": //$NON-NLS-1$
            {
                if (args.isEmpty())
                {
                    throw error(name + " needs arguments"); //$NON-NLS-1$
                }
                // The first argument seeds the result and every argument is then folded in: min(3,
                // 1, 2) gives 1, max(3, 1, 2) gives 3.
                double result = args.get(0).doubleValue();
                for (Double a : args)
                {
                    result = "min".equals(name) ? Math.min(result, a.doubleValue()) : Math.max(result, a.doubleValue()); //$NON-NLS-1$
                }
                return result;
            }
            default:
                throw error("Unknown function " + name); //$NON-NLS-1$
            }
        }

        /**
         * Checks the exact count before indexing, so pow(2) and abs(1, 2) fail with a 'takes n
         * argument(s)' message rather than an index error.
         */
        double arg(String name, List<Double> args, int count, int index) throws EvaluationException
        {
            if (args.size() != count)
            {
                throw error(name + " takes " + count + " argument(s)"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return args.get(index).doubleValue();
        }

        /**
         * The resolver's text is first tried as a plain number after trimming; only if that fails
         * is it evaluated as an expression one level deeper, so ' 3 ' gives 3 and 'x + 1' is
         * computed with x resolved in turn.
         */
        double resolve(String name) throws EvaluationException
        {
            final String value = mResolver != null ? mResolver.resolveVariable(name) : null;
            if (value == null)
            {
                throw error("Unknown variable " + name); //$NON-NLS-1$
            }
            try
            {
                return Double.parseDouble(value.trim());
            }
            catch (NumberFormatException e)
            {
                return evaluate(value, mDepth + 1);
            }
        }

        /**
         * Builds but does not throw the exception; callers write throw error(...). The message
         * gives the position reached and this Parser's whole text, which for a variable's value is
         * that value, not the outer expression.
         */
        EvaluationException error(String message)
        {
            return new EvaluationException(message + " at " + mPos + " in " + mText); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * A name cannot start with a digit, so 2x reads as the number 2 followed by leftover text,
     * which evaluate rejects.
     */
    private static boolean isNameStart(char c)
    {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isNamePart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }
}
