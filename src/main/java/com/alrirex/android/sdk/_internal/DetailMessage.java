package com.alrirex.android.sdk._internal;

import java.io.IOException;

/**
 * A message with no known fields of its own: whatever it is given is skipped.
 */
public final class DetailMessage extends BaseMessage {

    public DetailMessage() {
        cachedSize = -1;
    }

    @Override
    public BaseMessage mergeFrom(CodedInputStream input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0 || !ProtoUtil.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }
}
