/*
 * Decodes a metadata buffer into a Metadata with exactly one EventMessage: two null-terminated
 * strings, two longs, then all remaining bytes as the payload.
 */
package codec;

import metadata.Metadata;
import metadata.MetadataInputBuffer;
import metadata.SimpleMetadataDecoder;

import util.Assertions;
import util.ParsableByteArray;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class BufferDecoder extends SimpleMetadataDecoder {

    @Override
    public Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        Metadata.Entry[] records = new Metadata.Entry[1];
        // The buffer's limit marks the readable end of its backing array, so bytes past the limit
        // are never read.
        ParsableByteArray data = new ParsableByteArray(buffer.array(), buffer.limit());
        records[0] = readRecord(data);
        return new Metadata(records);
    }

    public EventMessage readRecord(ParsableByteArray data){
        String id = Assertions.checkNotNull(data.readNullTerminatedString());
        String script = Assertions.checkNotNull(data.readNullTerminatedString());
        long timeStamp = data.readLong();
        long duration = data.readLong();
        // The payload copies whatever follows the second long up to the limit, and is empty when
        // nothing remains.
        byte[] buffer = Arrays.copyOfRange(data.getData(), data.getPosition(), data.limit());
        return new EventMessage(id, script, timeStamp, duration, buffer);
    }
}
