/*
 * Ties a Java object to a native handle and frees it at most once. dispose marks the object,
 * releases the handle through QP5J using the type id and sets the handle to -1; getCheckedHandle
 * throws QP5Error from then on. finalize calls dispose, so collection also frees the handle.
 */
package com.raldaro.toadext.qp5.internal;

import com.raldaro.toadext.qp5.QP5Error;

/**
 * QP5 Object wrapper. This class is intended only for internal uses,
 * though its methods <b><u>are callable</u></b>.
 *
 */
class QP5ObjectNative
    extends QP5Object {

    private long handle;
    private boolean disposed;

    QP5ObjectNative(long handle, ObjectType type) {
        super(type);
        this.handle = handle;
        this.disposed = false;
    }

    /**
     * Unlike getCheckedHandle, this returns -1 after dispose without error.
     */
    protected long getHandle() {
        return handle;
    }

    protected long getCheckedHandle() {
        checkHandle();
        return this.handle;

    }

    private void checkHandle() {
        if (this.disposed)
            throw new QP5Error("Object disposed and handle for " + this + " was deleted"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected void dispose() {
        if (this.disposed == false) {
            this.disposed = true;
            if (type != null)
                QP5J.dispose(handle, type.getId());
            this.handle = -1;
        }
    }

    @Override
    protected void finalize()
        throws Throwable {
        dispose();
    }
}
