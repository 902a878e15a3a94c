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
    public Metadata decode(MetadataInputBuffer decoderConfigBlock, ByteBuffer buffer) {
        Metadata.Entry[] records = new Metadata.Entry[1];
        // Wraps the backing array from index 0 up to the limit, so the buffer must be
        // array-backed.
        ParsableByteArray byteBuffer = new ParsableByteArray(buffer.array(), buffer.limit());
        records[0] = readRecord(byteBuffer);
        return new Metadata(records);
    }

    public EventMessage readRecord(ParsableByteArray abitBuffer){
        // Layout is two null-terminated strings, then two 8-byte longs, then the payload.
        String id = Assertions.checkNotNull(abitBuffer.readNullTerminatedString());
        String script = Assertions.checkNotNull(abitBuffer.readNullTerminatedString());
        long timeStamp = abitBuffer.readLong();
        long duration = abitBuffer.readLong();
        // The payload is a copy of every byte after the longs, and is empty when none remain.
        byte[] buffer = Arrays.copyOfRange(abitBuffer.getData(), abitBuffer.getPosition(), abitBuffer.limit());
        return new EventMessage(id, script, timeStamp, duration, buffer);
    }
}
