/*
 * A walk over the syntax tree that computes an R for each node; Tree.welcome calls the visit
 * method that matches the node's class.
 */
package v6.name.panitz.wip;

import v6.name.panitz.wip.Tree.*;

public interface Visitor<R> {
    R visit(IntLiteral il);
    R visit(OpExpr oe);
    R visit(FunDef funDef);
    R visit(Program program);
    R visit(Variable variable);
    R visit(FunCall funCall);
    R visit(ConDef conDef);
    R visit(Param param);
    R visit(FieldSelect fieldSelect);
}
