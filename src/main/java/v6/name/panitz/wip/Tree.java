/*
 * Defines the syntax tree of a small language: integer literals, binary operations, variables,
 * function calls, field selections, function and constructor definitions, and the whole program.
 * Every node that extends Tree implements welcome by calling v.visit(this), so overload resolution
 * on the concrete class picks the matching visit method of a Visitor. That double dispatch is how
 * the evaluator and code generators walk the tree. eval and eval1 are direct evaluators that need
 * no visitor.
 */
package v6.name.panitz.wip;

import java.util.List;

public abstract class Tree {
    /**
     * Visitors only test for mult; any other operator is treated as addition.
     */
    enum Operator {mult,add};
    /**
     * Null unless set; FunDef stores its declared result type here.
     */
    String type = null;
    abstract int eval ();
    abstract<R> R welcome(Visitor<R> v);

    int line;
    int column;

    static class IntLiteral extends Tree {
        int n;
        public IntLiteral (int n) {this.n = n;}

        @Override
        public String toString() {
            return "IntLiteral [n=" + n + "]";
        }

        @Override
        int eval() {
            return n;
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
    }

    static class OpExpr extends Tree {
        Tree lhs;
        Operator op;
        Tree rhs;
        public OpExpr (Tree lhs, Operator op, Tree rhs) {
            this.lhs = lhs;
            this.op  = op;
            this.rhs = rhs;
        }

        @Override
        public String toString() {
            return "OpExpr [lhs=" + lhs + ", op=" + op + ", rhs=" + rhs + "]";
        }

        @Override
        int eval() {
            return op == Operator.mult ? lhs.eval() * rhs.eval() : lhs.eval() + rhs.eval();
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
    }

    /**
     * A named function with a parameter list, a body expression and a declared result type;
     * visitors register it by name.
     */
    static class FunDef extends Tree {
        String name;
        List<Param> args;
        Tree body;
        public FunDef (String name, List<Param> args, Tree body, String type) {
            this.name = name;
            this.args = args;
            this.body = body;
            this.type = type;
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
        @Override
        int eval() {
            return 0;
        }
    }

    /**
     * Visitors handle cons first, then funs, then main.
     */
    public static class Program extends Tree {
        List<ConDef> cons;
        List<FunDef> funs;
        Tree main;
        public Program (List<ConDef> cons, List<FunDef> funs, Tree mainTree) {
            this.cons = cons;
            this.funs = funs;
            this.main = mainTree;
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
        @Override
        int eval() {
            return 0;
        }
    }

    public static class Variable extends Tree {
        String name;
        public Variable (String name) {
            this.name = name;
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
        @Override
        int eval() {
            return 0;
        }
    }

    /**
     * Arguments are matched to the callee's declared parameters by position; the name may denote a
     * FunDef or, in GenJBC, a ConDef.
     */
    public static class FunCall extends Tree {
        String name;
        List<Tree> params;
        public FunCall (String image, List<Tree> params) {
            this.name = image;
            this.params = params;
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
        @Override
        int eval() {
            return 0;
        }
    }

    /**
     * A constructor definition: a name and its typed fields, in order.
     */
    public static class ConDef extends Tree {
        String name;
        List<Param> args;
        public ConDef (String image, List<Param> args) {
            this.name = image;
            this.args = args;
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
        @Override
        int eval() {
            return 0;
        }
    }

    /**
     * Not a Tree, so it has no welcome and is reached only through its owner's args list.
     */
    public static class Param {
        String name;
        String typ;
        public Param (String name, String typ) {
            this.name = name;
            this.typ  = typ;
        }
        String getJBCType() {
            return (typ.equals("int"))
                    ? "I"
                    : "L" + typ + ";";
        }
    }

    /**
     * o is the object expression, field is the field name, and nr is the zero-based field position
     * that GenCode turns into the byte offset 8*nr; nr starts at 0.
     */
    public static class FieldSelect extends Tree {
        Tree o;
        String field;
        int nr=0;
        public FieldSelect (Tree o, String field) {
            this.o = o;
            this.field = field;
        }
        @Override
        <R> R welcome(Visitor<R> v) {
            return v.visit(this);
        }
        @Override
        int eval() {
            return 0;
        }
    }

    /**
     * Evaluates by instanceof checks instead of the overridden eval; only literals and OpExpr are
     * handled, and any other node, e.g. a Variable, throws RuntimeException.
     */
    int eval1 () {
        if (this instanceof IntLiteral) {
            IntLiteral il = (IntLiteral) this;
            return il.n;
        }
        if (this instanceof OpExpr) {
            OpExpr oe = (OpExpr) this;
            return oe.op == Operator.mult ? oe.lhs.eval1() * oe.rhs.eval1()
                                          : oe.lhs.eval1() + oe.rhs.eval1();
        }
        throw new RuntimeException();
    }
}
