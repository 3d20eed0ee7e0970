/*
 * Defines what chart expressions are built from as four enums: binary operators with precedence,
 * prefix operators, functions with argument counts, and named constants. Each operator and
 * function computes its own result on doubles through apply, so an evaluator only needs to map
 * tokens to values (by symbol or with fromName) and call apply. Truth values are doubles: any
 * nonzero is true, and logical and comparison results are 1 or 0. Call
 * FunctionOp.acceptsArgumentCount before FunctionOp.apply, because apply indexes the argument
 * array directly.
 */
package com.belbelio.streamline.utility.expression2;

/**
 * The operators, functions and constants chart expressions are built from.
 */
public interface IExpressionNode
{
    /**
     * Binary operators, by their symbol and precedence (higher binds tighter).
     */
    enum BinaryOp
    {
        /**
         * Precedence decides grouping. For example, "a || b && c" groups as a || (b && c) because
         * AND is 2 and OR is 1, and "1 + 2 * 3" gives 7 because MULTIPLY is 6 and ADD is 5.
         */
        OR("||", 1), //$NON-NLS-1$
        AND("&&", 2), //$NON-NLS-1$
        EQUAL("==", 3), //$NON-NLS-1$
        NOT_EQUAL("!=", 3), //$NON-NLS-1$
        LESS_EQUAL("<=", 4), //$NON-NLS-1$
        GREATER_EQUAL(">=", 4), //$NON-NLS-1$
        LESS("<", 4), //$NON-NLS-1$
        GREATER(">", 4), //$NON-NLS-1$
        ADD("+", 5), //$NON-NLS-1$
        SUBTRACT("-", 5), //$NON-NLS-1$
        MULTIPLY("*", 6), //$NON-NLS-1$
        DIVIDE("/", 6), //$NON-NLS-1$
        MODULO("%", 6); //$NON-NLS-1$

        private final String m_symbol;
        private final int m_precedence;

        BinaryOp(final String _symbol, final int _precedence)
        {
            m_symbol = _symbol;
            m_precedence = _precedence;
        }

        public String getSymbol()
        {
            return m_symbol;
        }

        public int getPrecedence()
        {
            return m_precedence;
        }

        /**
         * Division and modulo by zero give zero; comparisons give 1 or 0.
         */
        public double apply(final double _lhs, final double _rhs)
        {
            switch (this)
            {
                case OR:
                    // Both operands arrive already evaluated, so nothing short-circuits here. For
                    // example, apply(0, -2.5) gives 1.
                    return (_lhs != 0 || _rhs != 0) ? 1 : 0;
                case AND:
                    return (_lhs != 0 && _rhs != 0) ? 1 : 0;
                case EQUAL:
                    // Equality is exact on doubles, so 0.1 + 0.2 == 0.3 gives 0. NaN compared with
                    // anything gives 0 for EQUAL and 1 for NOT_EQUAL.
                    return _lhs == _rhs ? 1 : 0;
                case NOT_EQUAL:
                    return _lhs != _rhs ? 1 : 0;
                case LESS_EQUAL:
                    return _lhs <= _rhs ? 1 : 0;
                case GREATER_EQUAL:
                    return _lhs >= _rhs ? 1 : 0;
                case LESS:
                    return _lhs < _rhs ? 1 : 0;
                case GREATER:
                    return _lhs > _rhs ? 1 : 0;
                case ADD:
                    return _lhs + _rhs;
                case SUBTRACT:
                    return _lhs - _rhs;
                case MULTIPLY:
                    return _lhs * _rhs;
                case DIVIDE:
                    // A zero divisor yields 0, not Infinity or NaN: 5 / 0 and 5 % 0 both give 0.
                    // Java's % keeps the dividend's sign, so -7 % 3 gives -1.
                    return _rhs == 0 ? 0 : _lhs / _rhs;
                case MODULO:
                    return _rhs == 0 ? 0 : _lhs % _rhs;
                default:
                    // Reached only by a constant that has no case above.
                    throw new IllegalStateException(name());
            }
        }
    }

    /**
     * Prefix operators.
     */
    enum UnaryOp
    {
        NEGATE("-"), //$NON-NLS-1$
        PLUS("+"), //$NON-NLS-1$
        NOT("!"); //$NON-NLS-1$

        private final String m_symbol;

        UnaryOp(final String _symbol)
        {
            m_symbol = _symbol;
        }

        public String getSymbol()
        {
            return m_symbol;
        }

        public double apply(final double _value)
        {
            switch (this)
            {
                case NEGATE:
                    return -_value;
                case PLUS:
                    return _value;
                case NOT:
                    // Maps 0 to 1 and every other value, NaN included, to 0.
                    return _value == 0 ? 1 : 0;
                default:
                    throw new IllegalStateException(name());
            }
        }
    }

    /**
     * Functions, by name and number of arguments (-1: one or more).
     */
    enum FunctionOp
    {
        ABS("abs", 1), //$NON-NLS-1$
        SQRT("sqrt", 1), //$NON-NLS-1$
        LOG("log", 1), //$NON-NLS-1$
        LOG10("log10", 1), //$NON-NLS-1$
        EXP("exp", 1), //$NON-NLS-1$
        FLOOR("floor", 1), //$NON-NLS-1$
        CEIL("ceil", 1), //$NON-NLS-1$
        ROUND("round", 1), //$NON-NLS-1$
        POW("pow", 2), //$NON-NLS-1$
        /**
         * A count of -1 means one or more arguments, as checked in acceptsArgumentCount.
         */
        MIN("min", -1), //$NON-NLS-1$
        MAX("max", -1), //$NON-NLS-1$
        IF("if", 3); //$NON-NLS-1$

        private final String m_name;
        private final int m_arguments;

        FunctionOp(final String _name, final int _arguments)
        {
            m_name = _name;
            m_arguments = _arguments;
        }

        public String getName()
        {
            return m_name;
        }

        public boolean acceptsArgumentCount(final int _count)
        {
            // For example, MIN accepts 3 arguments but not 0, and POW accepts only exactly 2.
            return m_arguments < 0 ? _count > 0 : _count == m_arguments;
        }

        public static FunctionOp fromName(final String _name)
        {
            for (final FunctionOp op : values())
            {
                // Matching ignores case, so "MAX" and "Max" both find MAX; an unknown name gives
                // null and the caller must handle it.
                if (op.m_name.equalsIgnoreCase(_name))
                {
                    return op;
                }
            }
            return null;
        }

        public double apply(final double[] _args)
        {
            switch (this)
            {
                case ABS:
                    return Math.abs(_args[0]);
                case SQRT:
                    // Out-of-domain input gives 0 instead of NaN or -Infinity: sqrt(-4), log(0)
                    // and log10(-1) all return 0.
                    return _args[0] < 0 ? 0 : Math.sqrt(_args[0]);
                case LOG:
                    return _args[0] <= 0 ? 0 : Math.log(_args[0]);
                case LOG10:
                    return _args[0] <= 0 ? 0 : Math.log10(_args[0]);
                case EXP:
                    return Math.exp(_args[0]);
                case FLOOR:
                    return Math.floor(_args[0]);
                case CEIL:
                    return Math.ceil(_args[0]);
                case ROUND:
                    // Math.round returns a long that is widened back to double. Halves round up,
                    // so round(-2.5) gives -2 and round(2.5) gives 3.
                    return Math.round(_args[0]);
                case POW:
                    return Math.pow(_args[0], _args[1]);
                case MIN:
                {
                    // Starting from _args[0] and then visiting it again is harmless, because
                    // min(x, x) is x. This needs at least one argument, which acceptsArgumentCount
                    // requires. For example, min(3, 1, 2) goes 3, 3, 1, 1.
                    double result = _args[0];
                    for (final double arg : _args)
                    {
                        result = Math.min(result, arg);
                    }
                    return result;
                }
                case MAX:
                {
                    double result = _args[0];
                    for (final double arg : _args)
                    {
                        result = Math.max(result, arg);
                    }
                    return result;
                }
                case IF:
                    // Both branches were evaluated before the call, so this only picks one: a
                    // nonzero condition picks the second argument, and zero picks the third.
                    return _args[0] != 0 ? _args[1] : _args[2];
                default:
                    throw new IllegalStateException(name());
            }
        }
    }

    /**
     * Named constants.
     */
    enum BuiltInConstant
    {
        PI("PI", Math.PI), //$NON-NLS-1$
        E("E", Math.E); //$NON-NLS-1$

        private final String m_name;
        private final double m_value;

        BuiltInConstant(final String _name, final double _value)
        {
            m_name = _name;
            m_value = _value;
        }

        public String getName()
        {
            return m_name;
        }

        public double getValue()
        {
            return m_value;
        }

        public static BuiltInConstant fromName(final String _name)
        {
            for (final BuiltInConstant constant : values())
            {
                // Unlike FunctionOp.fromName, matching is case-sensitive, so "pi" returns null.
                if (constant.m_name.equals(_name))
                {
                    return constant;
                }
            }
            return null;
        }
    }
}
