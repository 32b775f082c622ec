/*
 * Java binding for the RenderScript script in the raw resource named mean, built the same way as
 * ScriptC_histEq. A second allocation v_in2 and the floats softCoef and hardCoef go into exported
 * globals 0 to 2, and the getters return the Java-side copies. forEach_root runs the root kernel
 * from ain to aout; only ain and aout are checked, not v_in2.
 */
package com.quarera.android;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_mean extends ScriptC {
    private static final String __rs_resource_name = "mean";
    // Constructor
    public  ScriptC_mean(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_mean(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        __F32 = Element.F32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __F32;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_F32;
    /**
     * Slot indexes must match the script's export order of globals.
     */
    private final static int mExportVarIdx_v_in2 = 0;
    private Allocation mExportVar_v_in2;
    /**
     * The field is assigned only after setVar returns, so the getter reflects only values that
     * were pushed without an exception.
     */
    public synchronized void set_v_in2(Allocation v) {
        setVar(mExportVarIdx_v_in2, v);
        mExportVar_v_in2 = v;
    }

    public Allocation get_v_in2() {
        return mExportVar_v_in2;
    }

    public FieldID getFieldID_v_in2() {
        return createFieldID(mExportVarIdx_v_in2, null);
    }

    private final static int mExportVarIdx_softCoef = 1;
    private float mExportVar_softCoef;
    /**
     * Float globals are set directly through setVar, with no FieldPacker, unlike the boolean in
     * ScriptC_histEq.
     */
    public synchronized void set_softCoef(float v) {
        setVar(mExportVarIdx_softCoef, v);
        mExportVar_softCoef = v;
    }

    public float get_softCoef() {
        return mExportVar_softCoef;
    }

    public FieldID getFieldID_softCoef() {
        return createFieldID(mExportVarIdx_softCoef, null);
    }

    private final static int mExportVarIdx_hardCoef = 2;
    private float mExportVar_hardCoef;
    public synchronized void set_hardCoef(float v) {
        setVar(mExportVarIdx_hardCoef, v);
        mExportVar_hardCoef = v;
    }

    public float get_hardCoef() {
        return mExportVar_hardCoef;
    }

    public FieldID getFieldID_hardCoef() {
        return createFieldID(mExportVarIdx_hardCoef, null);
    }

    private final static int mExportForEachIdx_root = 0;
    /**
     * Kernel handle for use in a ScriptGroup, taken from slot 0 of the kernel exports.
     */
    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 31, null, null);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Rejects allocations whose elements are not U8_4-compatible or whose count, X, Y, Z, faces or
     * mipmaps differ, throwing RSRuntimeException before the kernel is launched.
     */
    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

}
