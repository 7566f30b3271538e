/*
 * Answers the Hakansoft formula engine's callbacks for names used in formulas. A name with no
 * arguments is resolved as a variable across the context map, and a name with arguments is passed
 * to the FunctionManager as a function. compileVariable reports the type at compile time, and
 * getVariableValue supplies the value at run time.
 */
package com.norrivex.variables;

import com.norrivex.processflow.ProcessFlowHelper;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.IFormulaManager;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;

import java.io.Serializable;
import java.util.HashMap;

public class FormulaHandler implements Serializable, IFormulaManager {
    
    /**
     * Held by reference as passed in, so lookups see variables added to the map later.
     */
    HashMap varCtxs = null;
    Log _log = null;
    FunctionManager _fm = null;
    
    public FormulaHandler(HashMap varCtxs, Log log, FunctionManager fm) {
        this.varCtxs = varCtxs;
        _log = log;
        _fm = fm;
    }
    
    public int compileVariable(String name, int[] argTypes, int pos, Object param) throws CompileException {
        if (argTypes.length == 0) {
            try {
                VariableReference varRef = new VariableReference(name);
                Variable var = ProcessFlowHelper.findVariable(varCtxs, varRef);
                return var.getHakansoftType();
            } catch(Exception ex) {
                _log.write(Log.ERROR, "FormulaHandler::compileVariable name=" + name);
                // Any lookup failure, including an unknown variable, becomes a CompileException at
                // the name's position.
                throw new CompileException(3, pos);
            }
        } else {
            return _fm.validate(name, argTypes, pos, param);
        }
    }
    
    public Variant getVariableValue(String name, Variant[] args, int pos, Object param) throws RunTimeException {

       try {
           if (args.length == 0) {
                VariableReference varRef = new VariableReference(name);
                Variable var = ProcessFlowHelper.findVariable(varCtxs, varRef);
                // returns variant objects VariantNumber, VariantString etc.
                Variant hkVar = var.getHakansoftValue();
                return hkVar;
            } else {
               Variant hkVar = _fm.evaluate(name, args, pos, varCtxs);
               return hkVar;
            }
        } catch (Exception e) {
            _log.write(Log.ERROR, "FormulaHandler.getVariableValue: Exception: Variable=" + name);
            _log.printStackTrace(e);
            // Errors are logged with the name and rethrown as a RunTimeException.
            throw new RunTimeException(0, 0);
        }
    }
}
