/*
 * Turns chart expression text into an immutable tree and builds its nodes directly. Each node is
 * an anonymous class whose accept calls exactly one visitor method, so evaluators and printers are
 * written as IBaseExpressionNodeVisitor implementations. parse drives a recursive-descent Parser
 * with one cursor, m_position, moving forward through the text: expression handles the
 * conditional, binary climbs precedence levels 1 to 6, unary takes prefix operators and primary
 * the atoms. Failures are ExpressionException values carrying the text and the cursor offset at
 * the failure.
 */
package com.belbelio.streamline.utility.expression2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Builds the syntax tree of a chart expression. The grammar, loosest first:
 * <pre>
 * expr    := or ('?' expr ':' expr)?
 * or      := and ('||' and)*
 * and     := cmp ('&&' cmp)*       ... down to '*' '/' '%'
 * unary   := ('-' | '+' | '!') unary | primary
 * primary := number | '$' name | name '(' expr (',' expr)* ')' | constant | '(' expr ')'
 * </pre>
 * "c ? a : b" is kept as the function if(c, a, b).
 */
public final class ExpressionNodeFactory
{
    /**
     * Visits a node of the tree.
     *
     * @param <D> data passed down
     * @param <R> result
     * @param <E> exception the visitor may throw
     */
    public interface IBaseExpressionNodeVisitor<D, R, E extends Exception>
    {
        /**
         * Operands are passed unvisited, so the visitor decides whether to descend and in what
         * order.
         */
        R binaryOp(D _data, IExpressionNode.@NonNull BinaryOp _op, @NonNull IBaseExpressionNode _lhs,
                @NonNull IBaseExpressionNode _rhs) throws E;

        R constant(D _data, IExpressionNode.@NonNull BuiltInConstant _constant) throws E;

        /**
         * Conditionals arrive here too, as IF with the condition, the true value and the false
         * value; the list built by function is unmodifiable.
         */
        R function(D _data, IExpressionNode.@NonNull FunctionOp _functionOp, @NonNull List<@NonNull IBaseExpressionNode> _args)
                throws E;

        R number(D _data, double _value) throws E;

        R unaryOp(D _data, IExpressionNode.@NonNull UnaryOp _op, @NonNull IBaseExpressionNode _value) throws E;

        /**
         * The name arrives without its leading '$'.
         */
        R variable(D _data, @NonNull String _variable) throws E;
    }

    /**
     * A node of the syntax tree.
     */
    public interface IBaseExpressionNode
    {
        <D, R, E extends Exception> R accept(@NonNull IBaseExpressionNodeVisitor<D, R, E> _visitor, D _data) throws E;
    }

    private ExpressionNodeFactory()
    {
    }

    /**
     * A leaf for a numeric literal; the anonymous node captures the value, and every accept call
     * passes that same value.
     */
    public static @NonNull IBaseExpressionNode number(final double _value)
    {
        return new IBaseExpressionNode()
        {
            @Override
            public <D, R, E extends Exception> R accept(final IBaseExpressionNodeVisitor<D, R, E> _visitor, final D _data)
                    throws E
            {
                return _visitor.number(_data, _value);
            }
        };
    }

    public static @NonNull IBaseExpressionNode variable(final @NonNull String _name)
    {
        return new IBaseExpressionNode()
        {
            @Override
            public <D, R, E extends Exception> R accept(final IBaseExpressionNodeVisitor<D, R, E> _visitor, final D _data)
                    throws E
            {
                return _visitor.variable(_data, _name);
            }
        };
    }

    public static @NonNull IBaseExpressionNode constant(final IExpressionNode.@NonNull BuiltInConstant _constant)
    {
        return new IBaseExpressionNode()
        {
            @Override
            public <D, R, E extends Exception> R accept(final IBaseExpressionNodeVisitor<D, R, E> _visitor, final D _data)
                    throws E
            {
                return _visitor.constant(_data, _constant);
            }
        };
    }

    public static @NonNull IBaseExpressionNode unary(final IExpressionNode.@NonNull UnaryOp _op,
            final @NonNull IBaseExpressionNode _value)
    {
        return new IBaseExpressionNode()
        {
            @Override
            public <D, R, E extends Exception> R accept(final IBaseExpressionNodeVisitor<D, R, E> _visitor, final D _data)
                    throws E
            {
                return _visitor.unaryOp(_data, _op, _value);
            }
        };
    }

    public static @NonNull IBaseExpressionNode binary(final IExpressionNode.@NonNull BinaryOp _op,
            final @NonNull IBaseExpressionNode _lhs, final @NonNull IBaseExpressionNode _rhs)
    {
        return new IBaseExpressionNode()
        {
            @Override
            public <D, R, E extends Exception> R accept(final IBaseExpressionNodeVisitor<D, R, E> _visitor, final D _data)
                    throws E
            {
                return _visitor.binaryOp(_data, _op, _lhs, _rhs);
            }
        };
    }

    public static @NonNull IBaseExpressionNode function(final IExpressionNode.@NonNull FunctionOp _op,
            final @NonNull List<@NonNull IBaseExpressionNode> _args)
    {
        // Copying before wrapping means later changes to the caller's list leave the node
        // unchanged, and visitors can't alter its arguments.
        final List<@NonNull IBaseExpressionNode> args = Collections.unmodifiableList(new ArrayList<>(_args));
        return new IBaseExpressionNode()
        {
            @Override
            public <D, R, E extends Exception> R accept(final IBaseExpressionNodeVisitor<D, R, E> _visitor, final D _data)
                    throws E
            {
                return _visitor.function(_data, _op, args);
            }
        };
    }

    /**
     * Parses _expression; an empty or blank expression gives null.
     */
    public static IBaseExpressionNode parse(final @NonNull String _expression) throws ExpressionException
    {
        // An empty or whitespace-only string returns null before any grammar rule runs; otherwise
        // primary would report an unexpected end.
        final Parser parser = new Parser(_expression);
        parser.skipSpaces();
        if (parser.atEnd())
        {
            return null;
        }
        final IBaseExpressionNode result = parser.expression();
        parser.skipSpaces();
        // expression stops at the first token it can't use, so leftover text is an error at that
        // character: "1)" gives "Unexpected ')'" at offset 1.
        if (!parser.atEnd())
        {
            throw parser.error("Unexpected '" + _expression.charAt(parser.m_position) + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    private static final class Parser
    {
        private final String m_text;
        /**
         * The offset of the next unread character; it only moves forward, except where a failing
         * branch moves it back to report an error at a token's start.
         */
        private int m_position;

        Parser(final String _text)
        {
            m_text = _text;
        }

        /**
         * Uses the current cursor, so callers move m_position first when the offset should point
         * at the start of the bad token.
         */
        ExpressionException error(final String _message)
        {
            return new ExpressionException(m_text, m_position, _message);
        }

        boolean atEnd()
        {
            return m_position >= m_text.length();
        }

        void skipSpaces()
        {
            while (!atEnd() && Character.isWhitespace(m_text.charAt(m_position)))
            {
                m_position++;
            }
        }

        /**
         * Whitespace is skipped first, so on a mismatch only those spaces are consumed and the
         * token stays unread.
         */
        boolean take(final String _token)
        {
            skipSpaces();
            if (m_text.startsWith(_token, m_position))
            {
                m_position += _token.length();
                return true;
            }
            return false;
        }

        IBaseExpressionNode expression() throws ExpressionException
        {
            // Both branches recurse into expression, so "$a ? $b : $c ? $d : $e" nests to the
            // right as if($a, $b, if($c, $d, $e)).
            final IBaseExpressionNode condition = binary(1);
            if (take("?")) //$NON-NLS-1$
            {
                final IBaseExpressionNode whenTrue = expression();
                if (!take(":")) //$NON-NLS-1$
                {
                    throw error("Expected ':'"); //$NON-NLS-1$
                }
                final IBaseExpressionNode whenFalse = expression();
                final List<@NonNull IBaseExpressionNode> args = new ArrayList<>();
                args.add(condition);
                args.add(whenTrue);
                args.add(whenFalse);
                return function(IExpressionNode.FunctionOp.IF, args);
            }
            return condition;
        }

        /**
         * Parses operators of _precedence and tighter, left associative.
         */
        IBaseExpressionNode binary(final int _precedence) throws ExpressionException
        {
            // Level 7 lies past every binary operator, so the recursion ends in unary. With '*'
            // and '/' sharing the tightest level as the grammar lists them, "$a * $b / $c" becomes
            // /(*($a, $b), $c): each new operator takes the tree built so far as its left side.
            if (_precedence > 6)
            {
                return unary();
            }
            IBaseExpressionNode lhs = binary(_precedence + 1);
            while (true)
            {
                final IExpressionNode.BinaryOp op = nextBinaryOp(_precedence);
                if (op == null)
                {
                    return lhs;
                }
                final IBaseExpressionNode rhs = binary(_precedence + 1);
                lhs = ExpressionNodeFactory.binary(op, lhs, rhs);
            }
        }

        private IExpressionNode.BinaryOp nextBinaryOp(final int _precedence)
        {
            skipSpaces();
            // Longer symbols are listed first in BinaryOp, so "<=" wins over "<".
            for (final IExpressionNode.BinaryOp op : IExpressionNode.BinaryOp.values())
            {
                // Only operators of exactly this level match, so a looser operator ends this loop
                // and is picked up by the caller's level.
                if (op.getPrecedence() == _precedence && m_text.startsWith(op.getSymbol(), m_position))
                {
                    m_position += op.getSymbol().length();
                    return op;
                }
            }
            return null;
        }

        IBaseExpressionNode unary() throws ExpressionException
        {
            skipSpaces();
            for (final IExpressionNode.UnaryOp op : IExpressionNode.UnaryOp.values())
            {
                // Prefix operators recurse, so several stack, as in "!-$x". An operand that starts
                // with "!=" is not read as '!', so primary reports the unexpected '!' instead.
                if (m_text.startsWith(op.getSymbol(), m_position)
                        && !m_text.startsWith("!=", m_position)) //$NON-NLS-1$
                {
                    m_position += op.getSymbol().length();
                    return ExpressionNodeFactory.unary(op, unary());
                }
            }
            return primary();
        }

        IBaseExpressionNode primary() throws ExpressionException
        {
            skipSpaces();
            // Reached when an operator or '(' has no operand, as in "1 +".
            if (atEnd())
            {
                throw error("Unexpected end of expression"); //$NON-NLS-1$
            }
            final char c = m_text.charAt(m_position);
            if (c == '(')
            {
                m_position++;
                // Parenthesised text restarts at the loosest rule, so conditionals are allowed
                // inside.
                final IBaseExpressionNode result = expression();
                if (!take(")")) //$NON-NLS-1$
                {
                    throw error("Expected ')'"); //$NON-NLS-1$
                }
                return result;
            }
            if (c == '$')
            {
                m_position++;
                final String name = name();
                // '$' followed by a character that can't start a name, as in "$+", gives an empty
                // name.
                if (name.isEmpty())
                {
                    throw error("Expected a variable name after '$'"); //$NON-NLS-1$
                }
                return variable(name);
            }
            // A leading '.' also starts a number, so ".5" reads as 0.5; a lone "." fails in
            // numberValue.
            if (Character.isDigit(c) || c == '.')
            {
                return number(numberValue());
            }
            if (Character.isLetter(c) || c == '_')
            {
                final int start = m_position;
                final String name = name();
                // A name followed, after optional spaces, by '(' is a function call; any other
                // name must be a built-in constant.
                if (take("(")) //$NON-NLS-1$
                {
                    final IExpressionNode.FunctionOp op = IExpressionNode.FunctionOp.fromName(name);
                    if (op == null)
                    {
                        // Moving back makes the error offset point at the function name rather
                        // than past the '('.
                        m_position = start;
                        throw error("Unknown function '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    final List<@NonNull IBaseExpressionNode> args = new ArrayList<>();
                    // An immediate ')' gives an empty argument list, which acceptsArgumentCount
                    // must then allow.
                    if (!take(")")) //$NON-NLS-1$
                    {
                        do
                        {
                            args.add(expression());
                        }
                        while (take(",")); //$NON-NLS-1$
                        if (!take(")")) //$NON-NLS-1$
                        {
                            throw error("Expected ')'"); //$NON-NLS-1$
                        }
                    }
                    // Argument count is checked only after every argument parses, so syntax errors
                    // inside the arguments are reported first.
                    if (!op.acceptsArgumentCount(args.size()))
                    {
                        m_position = start;
                        throw error("Wrong number of arguments to '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return function(op, args);
                }
                final IExpressionNode.BuiltInConstant constant = IExpressionNode.BuiltInConstant.fromName(name);
                if (constant == null)
                {
                    m_position = start;
                    throw error("Unknown name '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return constant(constant);
            }
            throw error("Unexpected '" + c + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Letters, digits, '_', '.' and '#' are all taken, so "$a.b#1" reads as the single name
         * "a.b#1". The result may be empty, and callers check for that.
         */
        private String name()
        {
            final int start = m_position;
            while (!atEnd())
            {
                final char c = m_text.charAt(m_position);
                if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '#'))
                {
                    break;
                }
                m_position++;
            }
            return m_text.substring(start, m_position);
        }

        private double numberValue() throws ExpressionException
        {
            final int start = m_position;
            // Digits and dots are gathered without counting the dots; "1.2.3" is gathered whole
            // and then rejected by parseDouble.
            while (!atEnd() && (Character.isDigit(m_text.charAt(m_position)) || m_text.charAt(m_position) == '.'))
            {
                m_position++;
            }
            // The exponent is taken only when a digit follows 'e' and an optional sign: "1.5e-3"
            // reads as 0.0015, but in "2e" the 'e' stays unread and parse then reports "Unexpected
            // 'e'".
            if (!atEnd() && (m_text.charAt(m_position) == 'e' || m_text.charAt(m_position) == 'E'))
            {
                int p = m_position + 1;
                if (p < m_text.length() && (m_text.charAt(p) == '+' || m_text.charAt(p) == '-'))
                {
                    p++;
                }
                if (p < m_text.length() && Character.isDigit(m_text.charAt(p)))
                {
                    m_position = p;
                    while (!atEnd() && Character.isDigit(m_text.charAt(m_position)))
                    {
                        m_position++;
                    }
                }
            }
            try
            {
                return Double.parseDouble(m_text.substring(start, m_position));
            }
            catch (final NumberFormatException e)
            {
                // Moving back points the error at the number's start, so "1.2.3" at the start of
                // the text reports offset 0.
                m_position = start;
                throw error("Invalid number"); //$NON-NLS-1$
            }
        }
    }
}
