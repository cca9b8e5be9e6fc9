/*
 * Interprets a program tree to an integer by walking it as a visitor. visit(Program) first indexes
 * the function definitions by name in funs and then evaluates the main expression. A call
 * evaluates its arguments into a fresh map, swaps that map in as vars while the body runs, and
 * restores the caller's map afterwards. Multiplication is the only operator treated specially; any
 * other operator adds. A name that is not a function builds a data value: its evaluated arguments
 * are kept in objects, and the value is their index there, as GenCode's is an address.
 */
package v6.name.panitz.wip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import v6.name.panitz.wip.Tree.*;

public class Eval implements Visitor<Integer> {
    Map<String,FunDef> funs;
    Map<String, Integer> vars;
    List<List<Integer>> objects = new ArrayList<>();

    @Override
    public Integer visit (IntLiteral il) {
        return il.n;
    }
    @Override
    public Integer visit(OpExpr oe) {
        switch(oe.op) {
            case mult: return oe.lhs.welcome(this) * oe.rhs.welcome(this);
            default:   return oe.lhs.welcome(this) + oe.rhs.welcome(this);
        }
    }
    @Override
    public Integer visit(FunDef funDef) {
        return null;
    }
    @Override
    public Integer visit(Program program) {
        funs = new HashMap<>();
        program.funs.forEach(fun -> funs.put(fun.name,fun));
        return program.main.welcome(this);
    }
    @Override
    public Integer visit(Variable variable) {
        return vars.get(variable.name);
    }
    @Override
    public Integer visit(FunCall funCall) {
        HashMap<String,Integer> newvars = new HashMap<>();
        FunDef fun=funs.get(funCall.name);
        if (fun == null) {
            List<Integer> fields = new ArrayList<>();
            funCall.params.forEach(param -> fields.add(param.welcome(this)));
            objects.add(fields);
            return objects.size() - 1;
        }
        Iterator<Tree> it = funCall.params.iterator();
        // arguments are evaluated in the caller's environment
        fun.args.forEach(v -> newvars.put(v.name, it.next().welcome(this)));
        // Restoring the saved map after the body means a nested or recursive call never leaves its
        // parameters in place for the caller.
        Map<String, Integer> oldvars = vars;
        vars = newvars;
        Integer result = fun.body.welcome(this);
        vars = oldvars;
        return result;
    }
    @Override
    public Integer visit(ConDef conDef) {
        return null;
    }
    @Override
    public Integer visit(Param param) {
        return null;
    }
    @Override
    public Integer visit(FieldSelect fieldSelect) {
        return objects.get(fieldSelect.o.welcome(this)).get(fieldSelect.nr);
    }

}
