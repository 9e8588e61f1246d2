package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Tecate chunks arrive back to back on one socket, each after a 4-byte big-endian length (the
 * framing TecateClient writes with Util.Write32BE and reads with Util.Read32BE). Parsing one
 * chunk through LimitedInputStream must leave the next one in the stream.
 */
public class ChunkFramingTest {
    @Test
    public void eachChunkParsesFromItsOwnLength() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (int id = 1; id <= 2; id++) {
            Tecate.Chunk chunk = Tecate.Chunk.newBuilder()
                    .setRpcMessage(Tecate.RPCMessage.newBuilder().setRequestId(id)).build();
            Util.Write32BE(chunk.getSerializedSize(), wire);
            chunk.writeTo(wire);
        }

        InputStream in = new ByteArrayInputStream(wire.toByteArray());
        for (int id = 1; id <= 2; id++) {
            byte[] prefix = new byte[4];
            assertEquals(4, in.read(prefix));
            int len = Util.Read32BE(prefix, 0) & 0x00ffffff;
            Tecate.Chunk chunk = Tecate.Chunk.parseFrom(new LimitedInputStream(in, len));
            assertEquals(id, chunk.getRpcMessage().getRequestId());
        }
        assertEquals(-1, in.read());
    }
}
