/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

/**
 * A compiled formula: a tree of nodes whose names were resolved by the IFormulaManager at compile
 * time and whose values are fetched from it again on every evaluate().
 */
public class Formula {
    private final Node root;

    Formula(Node root) {
        this.root = root;
    }

    public Variant evaluate() throws RunTimeException {
        return root.evaluate();
    }

    /** One node of the tree; type is the compile-time type code (0 when not known). */
    abstract static class Node {
        final int pos;
        int type;

        Node(int pos, int type) {
            this.pos = pos;
            this.type = type;
        }

        abstract Variant evaluate() throws RunTimeException;
    }

    static class Literal extends Node {
        private final Variant value;

        Literal(int pos, Variant value) {
            super(pos, value.getType());
            this.value = value;
        }

        Variant evaluate() {
            return value;
        }
    }

    /** A variable (no arguments) or a function call, both answered by the manager. */
    static class Name extends Node {
        private final IFormulaManager manager;
        private final String name;
        private final Node[] args;

        Name(int pos, IFormulaManager manager, String name, Node[] args) throws CompileException {
            super(pos, 0);
            this.manager = manager;
            this.name = name;
            this.args = args;
            int[] argTypes = new int[args.length];
            for (int i = 0; i < args.length; i++) {
                argTypes[i] = args[i].type;
            }
            type = manager.compileVariable(name, argTypes, pos, null);
        }

        Variant evaluate() throws RunTimeException {
            Variant[] values = new Variant[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i].evaluate();
            }
            return manager.getVariableValue(name, values, pos, null);
        }
    }

    /** A unary '-' or '!'. */
    static class Unary extends Node {
        private final char op;
        private final Node operand;

        Unary(int pos, char op, Node operand) throws CompileException {
            super(pos, op == '-' ? 1 : 16);
            this.op = op;
            this.operand = operand;
            if (op == '-' && operand.type != 0 && operand.type != 1) {
                throw new CompileException(9, pos);
            }
        }

        Variant evaluate() throws RunTimeException {
            Variant v = operand.evaluate();
            if (op == '!') {
                return new VariantBoolean(!v.booleanValue());
            }
            if (v.getType() != 1) {
                throw new RunTimeException(101, pos);
            }
            return new VariantNumber(-v.doubleValue());
        }
    }

    /** A binary operator: + - * / = <> < > <= >= & |. */
    static class Binary extends Node {
        private final String op;
        private final Node left, right;

        Binary(int pos, String op, Node left, Node right) throws CompileException {
            super(pos, 0);
            this.op = op;
            this.left = left;
            this.right = right;
            if ("-*/".indexOf(op) >= 0 || op.equals("+") && left.type != 2 && right.type != 2) {
                if (!numeric(left.type) || !numeric(right.type)) {
                    throw new CompileException(9, pos);
                }
                type = 1;
            } else {
                type = op.equals("+") ? 2 : 16;
            }
        }

        private static boolean numeric(int type) {
            return type == 0 || type == 1;
        }

        Variant evaluate() throws RunTimeException {
            Variant l = left.evaluate();
            if (op.equals("&") && !l.booleanValue()) {
                return new VariantBoolean(false);
            }
            if (op.equals("|") && l.booleanValue()) {
                return new VariantBoolean(true);
            }
            Variant r = right.evaluate();
            if (op.equals("&") || op.equals("|")) {
                return new VariantBoolean(r.booleanValue());
            }
            if (op.equals("+") && (l.getType() == 2 || r.getType() == 2)) {
                return new VariantString(l.stringValue() + r.stringValue());
            }
            if ("+-*/".indexOf(op) >= 0) {
                if (l.getType() != 1 || r.getType() != 1) {
                    throw new RunTimeException(101, pos);
                }
                double a = l.doubleValue(), b = r.doubleValue();
                switch (op.charAt(0)) {
                    case '+': return new VariantNumber(a + b);
                    case '-': return new VariantNumber(a - b);
                    case '*': return new VariantNumber(a * b);
                    default: return new VariantNumber(a / b);
                }
            }
            int c = compare(l, r);
            boolean result;
            if (op.equals("=")) {
                result = c == 0;
            } else if (op.equals("<>")) {
                result = c != 0;
            } else if (op.equals("<")) {
                result = c < 0;
            } else if (op.equals(">")) {
                result = c > 0;
            } else if (op.equals("<=")) {
                result = c <= 0;
            } else {
                result = c >= 0;
            }
            return new VariantBoolean(result);
        }

        /** Numbers, dates and booleans by value when both sides are of that type, else as text. */
        private static int compare(Variant l, Variant r) {
            if (l.getType() == r.getType() && l.getType() != 2 && l.getType() != 8) {
                if (l.getType() == 4) {
                    return Long.compare(l.dateValue().timeValue(), r.dateValue().timeValue());
                }
                return Double.compare(l.doubleValue(), r.doubleValue());
            }
            return l.stringValue().compareTo(r.stringValue());
        }
    }
}
