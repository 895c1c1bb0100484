/*
 * Frames protobuf messages with a varint length in front. The encoder writes any message this way,
 * and the decoder reads each frame as a status. Once a session marked with a client type has
 * received one status, the decoder stops framing and passes every later byte on unchanged.
 */
package com.ralvidex.proxy.utils;

import com.google.protobuf.MessageLite;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Codec of the transporter protocol: protobuf messages, each one preceded by its varint length.
 * Requests are written, statuses are read. For a session with a client type (a destination that speaks first),
 * the bytes behind the status are handed on as raw buffers.
 */
public class RemoteAccessProtocolFactory implements ProtocolCodecFactory {
    private static final String CLIENT_TYPE = "client_type";
    /**
     * Set only on sessions that carry the client-type attribute, after their first status. From
     * then on the raw branch handles all input.
     */
    private static final String STATUS_RECEIVED = "status_received";

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return new ProtocolEncoderAdapter() {
            @Override
            public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
                // writeDelimitedTo puts the varint length before the message bytes, which is the
                // framing doDecode expects.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ((MessageLite) message).writeDelimitedTo(stream);
                out.write(IoBuffer.wrap(stream.toByteArray()));
            }
        };
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return new CumulativeProtocolDecoder() {
            @Override
            protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
                if (session.containsAttribute(STATUS_RECEIVED)) {
                    byte[] raw = new byte[in.remaining()];
                    in.get(raw);
                    out.write(IoBuffer.wrap(raw));
                    // Everything remaining was consumed, so returning true ends this round of
                    // decoding.
                    return true;
                }
                // The start position is kept so that an incomplete length or body can be rewound
                // and read again once more bytes arrive.
                int start = in.position();
                int length = 0;
                // The length uses seven bits per byte, lowest first. For example, bytes 0xAC 0x02
                // give 44 + (2 << 7) = 300.
                for (int shift = 0; ; shift += 7) {
                    if (!in.hasRemaining()) {
                        in.position(start);
                        return false;
                    }
                    byte b = in.get();
                    length |= (b & 0x7F) << shift;
                    // Java bytes are signed, so a byte whose high bit is clear is non-negative and
                    // ends the length.
                    if (b >= 0) {
                        break;
                    }
                }
                if (in.remaining() < length) {
                    in.position(start);
                    return false;
                }
                byte[] frame = new byte[length];
                in.get(frame);
                out.write(PrimaryProtocol.Status.parseFrom(frame));
                if (session.containsAttribute(CLIENT_TYPE)) {
                    session.setAttribute(STATUS_RECEIVED, true);
                }
                return true;
            }
        };
    }
}
