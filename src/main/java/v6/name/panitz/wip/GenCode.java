/*
 * Translates a program tree into x86-64 assembly text in AT&T syntax and writes it to main.s.
 * Every expression leaves its value in %rax. Calls push their arguments left to right, and the
 * caller pops them again after the call. visit(Program) emits the constructor functions, then the
 * functions, then the start label with the main expression's code; finish must be called
 * afterwards to append the closing ret and close the file. vars maps each parameter of the
 * function being emitted to its offset from %rbp.
 */
package v6.name.panitz.wip;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import v6.name.panitz.wip.Tree.*;

public class GenCode implements Visitor<Void> {
    /**
     * Opened on main.s by the constructor; if opening fails, the constructor throws.
     */
    Writer w;
    Map<String,Integer> vars;

    public GenCode() {
        try {
            w = new FileWriter("main.s");
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    /**
     * Supplies the ret that ends start, since visit(Program) does not write one; call it once,
     * after the program has been visited.
     */
    void finish() {
        try {
            w.write("  ret\n");
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public Void visit (IntLiteral il) {
        try {
            w.write("  movq $"+il.n+", %rax\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Void visit(OpExpr oe) {
        try {
            oe.lhs.welcome(this);
            // The left value is pushed because evaluating the right side overwrites %rax. For 2*3:
            // %rax=2, push, %rax=3, pop gives %rbx=2, then imulq leaves 6 in %rax.
            w.write("  pushq %rax\n");
            oe.rhs.welcome(this);
            w.write("  popq %rbx\n");
            switch (oe.op) {
            case mult: w.write("  imulq %rbx, %rax\n") ;
                       break ;
            default:   w.write("  addq %rbx, %rax\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Void visit(ConDef conDef) {
        try {
            w.append("\n  .globl "+conDef.name+"\n");
            w.append("  .type "+conDef.name+", @function\n\n");
            w.append(conDef.name+":\n");
            w.append("  pushq %rbp\n");
            w.append("  movq %rsp, %rbp\n");
            // Each field takes 8 bytes, so two arguments request 16 bytes; the size goes in %edi
            // as malloc's first argument, and the object pointer comes back in %rax.
            w.append("  movl\t$"+(8*conDef.args.size())+", %edi\n");
            w.append("  call\tmalloc@PLT\n");
            // copy the arguments from the stack into the allocated object
            int slot = conDef.args.size()+1;
            int offset = 0;
            for(Param arg : conDef.args) {
                // After the prologue, 0(%rbp) holds the saved %rbp, 8(%rbp) the return address,
                // and higher slots the pushed arguments. With two arguments, the first is read
                // from 24(%rbp) into offset 0 and the second from 16(%rbp) into offset 8.
                w.append("  movq\t"+(slot--*8)+"(%rbp), %rdx\n");
                w.append("  movq\t%rdx, "+offset+"(%rax)\n");
                offset+=8;
            }
            // %rax still holds the pointer from malloc, which becomes the constructor's result.
            w.append("  movq %rbp, %rsp\n");
            w.append("  popq %rbp\n");
            w.append("  ret\n\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Void visit(FunDef funDef) {
        try {
            w.append("\n  .globl "+funDef.name+"\n");
            w.append("  .type "+funDef.name+", @function\n\n");
            w.append(funDef.name+":\n");
            w.append("  pushq %rbp\n");
            w.append("  movq %rsp, %rbp\n");
            vars = new HashMap<>();
            // arguments were pushed in order, so the first one lies furthest from %rbp
            int slot = funDef.args.size()+1;
            for(Param arg : funDef.args) {
                // For f(a, b) this places a at 24(%rbp) and b at 16(%rbp).
                vars.put(arg.name, slot--*8);
            }
            funDef.body.welcome(this);
            w.append("  movq %rbp, %rsp\n");
            w.append("  popq %rbp\n");
            w.append("  ret\n\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Void visit(Program program) {
        // Constructors and functions are emitted before the start label, so the main expression's
        // code is the only code under start.
        program.cons.forEach(con -> con.welcome(this));
        program.funs.forEach(fun -> fun.welcome(this));
        try {
            w.write(".globl\tstart\n");
            w.write(".type\tstart, @function\n");
            w.write("start:\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        program.main.welcome(this);
        return null;
    }
    @Override
    public Void visit(Variable variable) {
        try {
            w.append("  movq "+vars.get(variable.name)+"(%rbp), %rax\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Void visit(FunCall funCall) {
        funCall.params.forEach(param -> {
            // Each argument is computed into %rax and pushed in left-to-right order, matching the
            // offsets that visit(FunDef) and visit(ConDef) assign.
            param.welcome(this);
            try {
                w.append("  pushq %rax\n");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        });
        try {
            w.append("  call "+funCall.name+"\n");
            // The caller drops its 8-byte argument slots, e.g. addq $16 for two arguments.
            w.append("  addq $"+(8*funCall.params.size())+", %rsp\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Void visit(Param param) {
        return null;
    }
    @Override
    public Void visit(FieldSelect fieldSelect) {
        fieldSelect.o.welcome(this);
        try {
            // Field nr lives 8*nr bytes into the object, the layout visit(ConDef) produces, so
            // nr=1 loads from 8(%rax).
            w.append("  movq\t"+(8*fieldSelect.nr)+"(%rax), %rax\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
