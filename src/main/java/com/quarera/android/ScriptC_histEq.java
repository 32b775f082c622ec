/*
 * Java binding for a RenderScript script loaded from the raw resource named histeq. Setters push
 * values into the script's exported globals by slot index and keep a Java-side copy for the
 * getters to return. invoke_initRemap and invoke_createRemapArray call exported functions 0 and 1,
 * and forEach_root runs the root kernel over a pair of matching U8_4 allocations. The class itself
 * enforces no call order between these.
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

public class ScriptC_histEq extends ScriptC {
    private static final String __rs_resource_name = "histeq";
    // Constructor
    public  ScriptC_histEq(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_histEq(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // Element descriptors created once per instance and reused for type checks and for packing
        // the histogram.
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __BOOLEAN = Element.BOOLEAN(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __I32;
    private Element __ALLOCATION;
    private Element __BOOLEAN;
    private Element __U8_4;
    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_BOOLEAN;
    /**
     * Slot indexes must match the script's export order; changing one would write into a different
     * global.
     */
    private final static int mExportVarIdx_histo = 0;
    private int[] mExportVar_histo;
    /**
     * Packs exactly v[0] to v[255] into a 1024-byte buffer (256 × 4) and sets the global as a
     * one-dimensional array of 256 I32. A shorter array throws ArrayIndexOutOfBoundsException, and
     * entries beyond 255 are ignored. The reference is kept, so later edits to v reach the script
     * only through another set_histo call.
     */
    public synchronized void set_histo(int[] v) {
        mExportVar_histo = v;
        FieldPacker fp = new FieldPacker(256 * 4);
        for (int i = 0; i < 256; i++) {
            fp.addI32(v[i]);
        }
        int[] __dimArr = new int[1];
        __dimArr[0] = 256;
        setVar(mExportVarIdx_histo, fp, __I32, __dimArr);
    }

    /**
     * Returns the last array passed to set_histo, not a value read back from the script.
     */
    public int[] get_histo() {
        return mExportVar_histo;
    }

    public FieldID getFieldID_histo() {
        return createFieldID(mExportVarIdx_histo, null);
    }

    private final static int mExportVarIdx_remapArray = 1;
    private Allocation mExportVar_remapArray;
    /**
     * setVar runs before the field is assigned, so a throwing setVar leaves the getter reporting
     * the previous allocation.
     */
    public synchronized void set_remapArray(Allocation v) {
        setVar(mExportVarIdx_remapArray, v);
        mExportVar_remapArray = v;
    }

    public Allocation get_remapArray() {
        return mExportVar_remapArray;
    }

    public FieldID getFieldID_remapArray() {
        return createFieldID(mExportVarIdx_remapArray, null);
    }

    private final static int mExportVarIdx_doHistEq = 2;
    private boolean mExportVar_doHistEq;
    /**
     * Reuses one 1-byte FieldPacker, resetting it instead of allocating a new one; synchronized
     * stops two callers from packing into it at once.
     */
    public synchronized void set_doHistEq(boolean v) {
        if (__rs_fp_BOOLEAN!= null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN= new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_doHistEq, __rs_fp_BOOLEAN);
        mExportVar_doHistEq = v;
    }

    public boolean get_doHistEq() {
        return mExportVar_doHistEq;
    }

    public FieldID getFieldID_doHistEq() {
        return createFieldID(mExportVarIdx_doHistEq, null);
    }

    private final static int mExportVarIdx_mSize = 3;
    private int mExportVar_mSize;
    public synchronized void set_mSize(int v) {
        setVar(mExportVarIdx_mSize, v);
        mExportVar_mSize = v;
    }

    public int get_mSize() {
        return mExportVar_mSize;
    }

    public FieldID getFieldID_mSize() {
        return createFieldID(mExportVarIdx_mSize, null);
    }

    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 31, null, null);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Both allocations need U8_4-compatible elements and identical count, X, Y, Z, faces and
     * mipmaps. Otherwise RSRuntimeException is thrown before launch. A null sc launches over the
     * whole allocation.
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

    private final static int mExportFuncIdx_initRemap = 0;
    /**
     * Calls the script's exported function at index 0 with no arguments; the index must match the
     * script's export order.
     */
    public void invoke_initRemap() {
        invoke(mExportFuncIdx_initRemap);
    }

    private final static int mExportFuncIdx_createRemapArray = 1;
    public void invoke_createRemapArray() {
        invoke(mExportFuncIdx_createRemapArray);
    }

}
