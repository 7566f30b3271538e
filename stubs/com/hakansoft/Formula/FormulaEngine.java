/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles formula text into a Formula. Syntax, lowest precedence first:
 * or (|, ||), and (&amp;, &amp;&amp;), comparison (=, ==, &lt;&gt;, !=, &lt;, &gt;, &lt;=, &gt;=),
 * + and -, * and /, unary - and !, then number and "string" literals, TRUE/FALSE, ( ... ),
 * names such as Ctx.Var and calls name(arg, ...). A '-' continues a name while the manager knows
 * the longer name, so hyphenated variable names work.
 */
public class FormulaEngine {
    private final IFormulaManager manager;
    private String text;
    private int pos;

    public FormulaEngine(IFormulaManager manager) {
        this.manager = manager;
    }

    public Formula createFormula(String formula) throws CompileException {
        text = formula;
        pos = 0;
        Formula.Node root = parseOr();
        skipSpaces();
        if (pos < text.length()) {
            throw new CompileException(1, pos);
        }
        return new Formula(root);
    }

    private Formula.Node parseOr() throws CompileException {
        Formula.Node node = parseAnd();
        while (accept("||") || accept("|")) {
            node = new Formula.Binary(pos, "|", node, parseAnd());
        }
        return node;
    }

    private Formula.Node parseAnd() throws CompileException {
        Formula.Node node = parseComparison();
        while (accept("&&") || accept("&")) {
            node = new Formula.Binary(pos, "&", node, parseComparison());
        }
        return node;
    }

    private Formula.Node parseComparison() throws CompileException {
        Formula.Node node = parseSum();
        String[] ops = { "<>", "!=", "<=", ">=", "==", "=", "<", ">" };
        for (String op : ops) {
            if (accept(op)) {
                String name = op.equals("!=") ? "<>" : op.equals("==") ? "=" : op;
                return new Formula.Binary(pos, name, node, parseSum());
            }
        }
        return node;
    }

    private Formula.Node parseSum() throws CompileException {
        Formula.Node node = parseProduct();
        while (true) {
            if (accept("+")) {
                node = new Formula.Binary(pos, "+", node, parseProduct());
            } else if (accept("-")) {
                node = new Formula.Binary(pos, "-", node, parseProduct());
            } else {
                return node;
            }
        }
    }

    private Formula.Node parseProduct() throws CompileException {
        Formula.Node node = parseUnary();
        while (true) {
            if (accept("*")) {
                node = new Formula.Binary(pos, "*", node, parseUnary());
            } else if (accept("/")) {
                node = new Formula.Binary(pos, "/", node, parseUnary());
            } else {
                return node;
            }
        }
    }

    private Formula.Node parseUnary() throws CompileException {
        if (accept("-")) {
            return new Formula.Unary(pos, '-', parseUnary());
        }
        if (accept("!")) {
            return new Formula.Unary(pos, '!', parseUnary());
        }
        return parsePrimary();
    }

    private Formula.Node parsePrimary() throws CompileException {
        skipSpaces();
        int start = pos;
        if (pos >= text.length()) {
            throw new CompileException(1, pos);
        }
        char c = text.charAt(pos);
        if (accept("(")) {
            Formula.Node node = parseOr();
            expect(")");
            return node;
        }
        if (c == '"') {
            int end = text.indexOf('"', pos + 1);
            if (end < 0) {
                throw new CompileException(1, pos);
            }
            pos = end + 1;
            return new Formula.Literal(start, new VariantString(text.substring(start + 1, end)));
        }
        if (Character.isDigit(c) || c == '.') {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return new Formula.Literal(start, new VariantNumber(Double.parseDouble(text.substring(start, pos))));
            } catch (NumberFormatException e) {
                throw new CompileException(1, start);
            }
        }
        String name = readName();
        if (name.length() == 0) {
            throw new CompileException(1, pos);
        }
        if (accept("(")) {
            List<Formula.Node> args = new ArrayList<Formula.Node>();
            if (!accept(")")) {
                do {
                    args.add(parseOr());
                } while (accept(","));
                expect(")");
            }
            return new Formula.Name(start, manager, name, args.toArray(new Formula.Node[args.size()]));
        }
        if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
            return new Formula.Literal(start, new VariantBoolean(name.equalsIgnoreCase("true")));
        }
        while (pos < text.length() && text.charAt(pos) == '-') {
            int dash = pos;
            pos++;
            String longer = name + "-" + readName();
            try {
                manager.compileVariable(longer, new int[0], start, null);
                name = longer;
            } catch (CompileException e) {
                pos = dash;
                break;
            }
        }
        return new Formula.Name(start, manager, name, new Formula.Node[0]);
    }

    private String readName() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** Consumes the token when it comes next, after any spaces. */
    private boolean accept(String token) {
        skipSpaces();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) throws CompileException {
        if (!accept(token)) {
            throw new CompileException(1, pos);
        }
    }
}
