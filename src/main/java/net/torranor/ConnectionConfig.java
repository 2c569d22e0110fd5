/*
 * Holds immutable connection I/O settings: buffer size, fragment size hint, charset, the two
 * coding error actions and optional message constraints. Instances come from the nested Builder,
 * whose build method fills the defaults; DEFAULT is a builder built with nothing set. The getters
 * and toString only read the final fields.
 */
package net.torranor;

import charset.Charsets;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class ConnectionConfig implements Cloneable {

    /**
     * With nothing set this yields buffer size 8192, fragment hint 8192, a null charset, null
     * error actions and null message constraints.
     */
    public static final ConnectionConfig DEFAULT = new Builder().build();

    private final int bufferSize;
    private final int fragmentSizeHint;
    private final Charset charset;
    private final CodingErrorAction malformedInputAction;
    private final CodingErrorAction unmappableInputAction;
    /**
     * May be null; the builder applies no default for it.
     */
    private final MessageConstraints messageConstraints;

    /**
     * Package-private, so outside code obtains instances through the Builder or DEFAULT.
     */
    ConnectionConfig(
            final int bufferSize,
            final int fragmentSizeHint,
            final Charset charset,
            final CodingErrorAction malformedInputAction,
            final CodingErrorAction unmappableInputAction,
            final MessageConstraints messageConstraints) {
        super();
        this.bufferSize = bufferSize;
        this.fragmentSizeHint = fragmentSizeHint;
        this.charset = charset;
        this.malformedInputAction = malformedInputAction;
        this.unmappableInputAction = unmappableInputAction;
        this.messageConstraints = messageConstraints;
    }

    @Override
    protected ConnectionConfig clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy that shares the same Charset and MessageConstraints
        // references.
        return (ConnectionConfig) super.clone();
    }

    /**
     * Returns the size of the I/O buffer.
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * Returns the default charset.
     */
    public Charset getCharset() {
        return this.charset;
    }

    /**
     * Returns the fragment size hint.
     */
    public int getFragmentSizeHint() {
        return this.fragmentSizeHint;
    }

    /**
     * Returns the action to take on detection of a malformed input.
     */
    public CodingErrorAction getMalformedInputAction() {
        return this.malformedInputAction;
    }

    /**
     * Returns message constraints.
     */
    public MessageConstraints getMessageConstraints() {
        return this.messageConstraints;
    }

    /**
     * Returns the action to take on detection of an unmappable character.
     */
    public CodingErrorAction getUnmappableInputAction() {
        return this.unmappableInputAction;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("bufferSize=").append(this.bufferSize);
        builder.append(", fragmentSizeHint=").append(this.fragmentSizeHint);
        builder.append(", charset=").append(this.charset);
        builder.append(", malformedInputAction=").append(this.malformedInputAction);
        builder.append(", unmappableInputAction=").append(this.unmappableInputAction);
        builder.append(", messageConstraints=").append(this.messageConstraints);
        builder.append("]");
        return builder.toString();
    }

    public static class Builder {
        private int bufferSize;
        private int fragmentSizeHint;
        private Charset charset;
        private CodingErrorAction malformedInputAction;
        private CodingErrorAction unmappableInputAction;
        private MessageConstraints messageConstraints;

        /**
         * Package-private. fragmentSizeHint starts at -1, meaning "derive from the buffer size" in
         * build.
         */
        Builder() {
            super();
            this.fragmentSizeHint = -1;
        }

        public ConnectionConfig build() {
            Charset cs = this.charset;
            // A charset is filled in only when an error action is set without one; with no actions
            // and no charset, the charset stays null.
            if (cs == null && (this.malformedInputAction != null || this.unmappableInputAction != null)) {
                cs = Charsets.DEFAULT;
            }
            // Any non-positive buffer size falls back to 8 KiB, so 0 or -5 both become 8192.
            final int bufSize = this.bufferSize > 0 ? this.bufferSize : 8 * 1024;
            // A negative hint copies the final buffer size, so the default -1 with an unset buffer
            // becomes 8192. An explicit 0 is kept as 0.
            final int fragmentHintSize = this.fragmentSizeHint >= 0 ? this.fragmentSizeHint
                    : bufSize;
            return new ConnectionConfig(
                    bufSize,
                    fragmentHintSize,
                    cs,
                    this.malformedInputAction,
                    this.unmappableInputAction,
                    this.messageConstraints);
        }
    }

}
