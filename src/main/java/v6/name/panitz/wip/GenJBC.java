/*
 * Compiles a program tree into JVM class files with ASM. Each constructor definition becomes its
 * own class, with one public field per argument, a constructor that stores them and a generated
 * toString; it is written to its name plus .class. Functions become public static methods of a
 * class Main, returning their declared result types, and the main expression becomes
 * Main.start()I, all written to Main.class.
 * Expressions leave their value on the operand stack. mv is the method under construction, and
 * vars maps the current function's parameters to local slots.
 */
package v6.name.panitz.wip;

import static org.objectweb.asm.Opcodes.*;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import v6.name.panitz.wip.Tree.*;

public class GenJBC implements Visitor<Void> {
    /**
     * Replaced for every class generated. With COMPUTE_MAXS and COMPUTE_FRAMES, ASM computes stack
     * sizes and stack map frames itself, so the visitMaxs(1,1) values are not what ends up in the
     * class.
     */
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    MethodVisitor mv;
    Map<String,FunDef> funs;
    /**
     * Parameter name to local slot; slots start at 0 because the generated methods are static and
     * have no this.
     */
    Map<String,Integer> vars;
    /**
     * The function whose body is visited; its parameter at a slot gives the slot's type.
     */
    FunDef current;
    Map<String,ConDef> cons;

    public GenJBC(Tree t) {
    }

    @Override
    public Void visit(IntLiteral il) {
        mv.visitLdcInsn(il.n);
        return null;
    }

    @Override
    public Void visit(OpExpr oe) {
        // Both operands are pushed, left first, and IMUL or IADD replaces them with the result.
        oe.lhs.welcome(this);
        oe.rhs.welcome(this);
        switch (oe.op) {
            case mult: mv.visitInsn(Opcodes.IMUL) ;
                       break ;
            default:   mv.visitInsn(Opcodes.IADD);
        }
        return null;
    }

    @Override
    public Void visit(FunDef funDef) {
        String args = "";
        for (Param arg : funDef.args) {
            // The descriptor uses each parameter's declared type and the declared result type, e.g.
            // int f(int x, Pair p) gives (ILPair;)I.
            args += arg.getJBCType();
        }
        mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, funDef.name, "(" + args + ")" + resultType(funDef) , null, null);
        current = funDef;
        vars = new HashMap<>();
        int index = 0;
        for(Param arg : funDef.args) {
            vars.put(arg.name,index++);
        }
        funDef.body.welcome(this);
        mv.visitInsn(funDef.type.equals("int") ? IRETURN : ARETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
        return null;
    }

    @Override
    public Void visit(Program program) {
        // Each ConDef builds and writes its own class and leaves cw pointing at it, so a fresh
        // writer for Main has to be created only after all of them.
        program.cons.forEach(con -> con.welcome(this));

        cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        cw.visit(V1_8, ACC_PUBLIC + ACC_SUPER, "Main", null, "java/lang/Object", null);
        cw.visitSource("Main.wip", null);
        // Both tables are filled before any function body is visited, so a call can refer to a
        // function or constructor defined later in the list.
        funs = new HashMap<>();
        program.funs.forEach(fun -> funs.put(fun.name,fun));
        cons = new LinkedHashMap<>();
        program.cons.forEach(con -> cons.put(con.name,con));
        program.funs.forEach(fun -> fun.welcome(this));
        mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, "start", "()I", null, null);
        program.main.welcome(this);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
        cw.visitEnd();
        try {
            FileOutputStream out = new FileOutputStream("Main.class");
            out.write(cw.toByteArray());
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public Void visit(Variable variable) {
        int slot = vars.get(variable.name);
        mv.visitVarInsn(current.args.get(slot).typ.equals("int") ? ILOAD : ALOAD, slot);
        return null;
    }

    @Override
    public Void visit(FunCall funCall) {
        // A name is looked up among functions first and only then among constructors; a name in
        // neither table raises a RuntimeException.
        FunDef fun = funs.get(funCall.name);
        if(fun == null) {
            // not a function, so it has to be a constructor call
            ConDef con = cons.get(funCall.name);
            if (con != null) {
                mv.visitTypeInsn(NEW, con.name);
                // invokespecial <init> consumes one reference, so the duplicate stays on the stack
                // as the call's result.
                mv.visitInsn(DUP);
                funCall.params.forEach(param -> param.welcome(this));
                // The constructor descriptor comes from the declared parameter types, e.g. two int
                // fields give (II)V.
                String signature = "(";
                for(Param arg : con.args) {
                    signature += arg.getJBCType();
                }
                mv.visitMethodInsn(INVOKESPECIAL,con.name, "<init>", signature+")V",false);
                return null;
            } else {
                throw new RuntimeException("unkown function name: "+funCall.name);
            }
        }
        funCall.params.forEach(param -> param.welcome(this));
        String args = "";
        for (Param arg : fun.args) {
            args += arg.getJBCType();
        }
        mv.visitMethodInsn(INVOKESTATIC,"Main", funCall.name, "("+ args + ")" + resultType(fun),false);
        return null;
    }

    @Override
    public Void visit(ConDef conDef) {
        cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        cw.visit(V1_8, ACC_PUBLIC + ACC_SUPER, conDef.name, null, "java/lang/Object", null);
        cw.visitSource("Main.wip", null);
        for(Param arg : conDef.args) {
            cw.visitField(ACC_PUBLIC, arg.name, arg.getJBCType(), null, null);
        }
        String signature = "(";
        for(Param arg : conDef.args) {
            signature += arg.getJBCType();
        }
        MethodVisitor mv = cw.visitMethod (ACC_PUBLIC, "<init>", signature+")V", null, null);
        // The Object constructor must run on this before any field is stored.
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V",false);
        // store each constructor argument in its field
        int slot = 1;
        // Slot 0 holds this, so arguments start at slot 1; int arguments load with ILOAD and all
        // others with ALOAD. For (int a, Pair p), a comes from slot 1 and p from slot 2.
        for(Param arg : conDef.args) {
            mv.visitVarInsn(ALOAD,0);
            if(arg.typ.equals("int")) {
                mv.visitVarInsn(ILOAD,slot);
            } else {
                mv.visitVarInsn(ALOAD,slot);
            }
            mv.visitFieldInsn(Opcodes.PUTFIELD, conDef.name, arg.name, arg.getJBCType());
            slot++;
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
        // toString has to be added before visitEnd closes the class.
        generateToString(cw,conDef);
        cw.visitEnd();
        try {
            FileOutputStream out = new FileOutputStream(conDef.name+".class");
            out.write(cw.toByteArray());
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds Name(v1, v2) in a StringBuffer. The buffer is stored in local 1, and each append
     * returns it, so a single buffer reference stays on the stack through the whole chain. For a
     * class Pair with int fields 17 and 4, the result is Pair(17, 4).
     */
    private void generateToString(ClassWriter cv, ConDef conDef) {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC , "toString", "()Ljava/lang/String;", null, null);
        mv.visitTypeInsn(NEW, "java/lang/StringBuffer");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/StringBuffer", "<init>", "()V",false);
        mv.visitVarInsn(ASTORE, 1);
        mv.visitVarInsn(ALOAD,1);
        mv.visitLdcInsn(conDef.name);
        mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/StringBuffer", "append",
                            "(Ljava/lang/String;)Ljava/lang/StringBuffer;", false);
        mv.visitLdcInsn("(");
        mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/StringBuffer", "append",
                "(Ljava/lang/String;)Ljava/lang/StringBuffer;", false);
        int count=1;
        for(Param arg : conDef.args) {
            // The separator goes before every field except the first.
            if (count > 1) {
                mv.visitLdcInsn(", ");
                mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/StringBuffer", "append",
                        "(Ljava/lang/String;)Ljava/lang/StringBuffer;", false);
            }
            String appended = "Ljava/lang/Object;";
            if(arg.typ.equals("int")) {
                appended = "I";
            }
            mv.visitVarInsn(ALOAD,0);
            mv.visitFieldInsn(GETFIELD, conDef.name, arg.name, arg.getJBCType());
            // An int field calls append(I), a field of a data type append(Object), which appends
            // its toString.
            mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/StringBuffer", "append",
                             "("+appended + ")Ljava/lang/StringBuffer;", false);
            count++;
        }
        mv.visitLdcInsn(")");
        mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/StringBuffer", "append",
                "(Ljava/lang/String;)Ljava/lang/StringBuffer;", false);
        // The finished buffer is turned into a String, which ARETURN returns.
        mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/StringBuffer", "toString",
                "()Ljava/lang/String;", false);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
    }

    @Override
    public Void visit(Param param) {
        return null;
    }

    @Override
    public Void visit(FieldSelect fieldSelect) {
        fieldSelect.o.welcome(this);
        // The field is read from the first data definition with it at position nr, the one that
        // the front end took nr from.
        for (ConDef con : cons.values()) {
            if (con.args.size() > fieldSelect.nr
                    && con.args.get(fieldSelect.nr).name.equals(fieldSelect.field)) {
                mv.visitFieldInsn(GETFIELD, con.name, fieldSelect.field,
                        con.args.get(fieldSelect.nr).getJBCType());
                break;
            }
        }
        return null;
    }

    /**
     * The descriptor of a function's declared result type, which maps as a parameter's type does.
     */
    private static String resultType(FunDef funDef) {
        return new Param(funDef.name, funDef.type).getJBCType();
    }

}
