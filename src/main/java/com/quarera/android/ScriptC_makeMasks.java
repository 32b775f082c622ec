/*
 * Exposes one RenderScript kernel to Java for allocations of four unsigned 8-bit channels. A
 * caller constructs it from a RenderScript context and binds an allocation to export slot 0 with
 * set_mask2. It then runs forEach_root with an input and an output of the same shape. At
 * construction the script is resolved from its raw resource name, and the element used by
 * forEach_root's type checks is cached.
 */
package com.quarera.android;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/**
 * Java binding for the RenderScript script in the raw resource "makemasks". It exports mask2 at
 * index 0 and the U8_4 kernel root.
 */
public class ScriptC_makeMasks extends ScriptC {
    private static final String __rs_resource_name = "makemasks";
    // Constructor
    public  ScriptC_makeMasks(RenderScript rs) {
        // getIdentifier yields 0 if the package holds no raw resource by this name.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_makeMasks(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // Kept per instance so every forEach_root check uses one element object belonging to rs.
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U8_4;
    private final static int mExportVarIdx_mask2 = 0;
    public synchronized void set_mask2(Allocation v) {
        // Slot 0 binding happens under this instance's lock.
        setVar(mExportVarIdx_mask2, v);
    }

    private final static int mExportForEachIdx_root = 0;
    public void forEach_root(Allocation ain, Allocation aout) {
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
        // Count, X, Y, Z, faces and mipmaps must all agree. A 100x100 input with a 100x50 output
        // is rejected on Y.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Dispatches kernel slot 0 over all of ain into aout; the null options leave the whole
        // range.
        forEach(mExportForEachIdx_root, ain, aout, null);
    }

}
