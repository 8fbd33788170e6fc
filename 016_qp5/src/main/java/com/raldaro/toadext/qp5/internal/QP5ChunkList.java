/*
 * Keeps the given text and a native chunk list that the constructor creates from it using the
 * shell's handle. The chunk handles are read and wrapped as QP5Chunk objects only on the first
 * getChunks call, and that list is then cached.
 */
package com.raldaro.toadext.qp5.internal;

import com.raldaro.toadext.qp5.Chunk;
import com.raldaro.toadext.qp5.ChunkList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class QP5ChunkList
    extends QP5ObjectNative
    implements ChunkList {

    private final String text;
    private List<Chunk> chunks = null;

    public List<Chunk> getChunks() {
        if (chunks == null)
            loadChunks();
        return Collections.unmodifiableList(this.chunks);
    }

    /**
     * Goes through getCheckedHandle, so a first call after dispose throws QP5Error.
     */
    private void loadChunks() {
        this.chunks = new ArrayList<Chunk>();
        final long[] chunkHandles = QP5J.getChunks(getCheckedHandle());
        for (final long handle : chunkHandles) {
            QP5Chunk chunk = new QP5Chunk(handle);
            this.chunks.add(chunk);
        }
    }

    public String getText() {
        return this.text;
    }

    QP5ChunkList(String text, QP5Shell shell) {
        super(QP5J.createChunkList(shell.getCheckedHandle(), text), ObjectType.CHUNKLIST);
        this.text = text;
    }

}
