package unnamed;

import java.nio.ByteBuffer;

public class ByteBufferTransformer implements ResourceConverter {
    @Override
    public Resource convert(Resource resource, Options options) {
        ByteBuffer buffer = ((ByteBufferSource) resource.get()).getBuffer();
        return new ByteResource(ByteBufferUtils.toBytes(buffer));
    }
}
