/*
 * Holds immutable socket options: timeout, address reuse, linger, keep-alive, Nagle toggle, send
 * and receive buffer sizes, and accept backlog. custom() returns a Builder whose chained setters
 * change the values, and build copies them into a new instance without validation. DEFAULT is
 * built straight from a fresh builder, so it carries the builder's starting values.
 */
package net.torranor;

public class SocketConfig implements Cloneable {
    /**
     * Holds timeout 0, reuse false, linger -1, keep-alive false, tcpNoDelay true, and 0 for both
     * buffer sizes and the backlog.
     */
    public static final SocketConfig DEFAULT = SocketConfig.custom().build();

    private final int soTimeout;
    private final boolean soReuseAddress;
    private final int soLinger;
    private final boolean soKeepAlive;
    private final boolean tcpNoDelay;
    private final int sndBufSize;
    private final int rcvBufSize;
    private final int backlogSize;

    /**
     * Package-private; instances come from custom().build() or DEFAULT.
     */
    SocketConfig(final int soTimeout, final boolean soReuseAddress, final int soLinger,
            final boolean soKeepAlive,
            final boolean tcpNoDelay, final int sndBufSize, final int rcvBufSize,
            final int backlogSize) {
        super();
        this.soTimeout = soTimeout;
        this.soReuseAddress = soReuseAddress;
        this.soLinger = soLinger;
        this.soKeepAlive = soKeepAlive;
        this.tcpNoDelay = tcpNoDelay;
        this.sndBufSize = sndBufSize;
        this.rcvBufSize = rcvBufSize;
        this.backlogSize = backlogSize;
    }

    /**
     * Each call returns a new Builder, so builders share no state.
     */
    public static Builder custom() {
        return new Builder();
    }

    @Override
    protected SocketConfig clone() throws CloneNotSupportedException {
        // Shallow Object.clone; every field is a primitive, so the copy is fully independent.
        return (SocketConfig) super.clone();
    }

    /**
     * Determines the default accept queue backlog.
     */
    public int getBacklogSize() {
        return this.backlogSize;
    }

    /**
     * Determines the size of socket receive buffers.
     */
    public int getRcvBufSize() {
        return this.rcvBufSize;
    }

    /**
     * Determines the size of socket send buffers.
     */
    public int getSndBufSize() {
        return this.sndBufSize;
    }

    /**
     * Defines the linger time.
     */
    public int getSoLinger() {
        return this.soLinger;
    }

    /**
     * Determines the default socket timeout value for blocking I/O operations.
     */
    public int getSoTimeout() {
        return this.soTimeout;
    }

    /**
     * Tests whether SO_KEEPALIVE is enabled.
     */
    public boolean isSoKeepAlive() {
        return this.soKeepAlive;
    }

    /**
     * Tests whether SO_REUSEADDR is enabled.
     */
    public boolean isSoReuseAddress() {
        return this.soReuseAddress;
    }

    /**
     * Defines whether Nagle's algorithm is to be used.
     */
    public boolean isTcpNoDelay() {
        return this.tcpNoDelay;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("soTimeout=").append(this.soTimeout);
        builder.append(", soReuseAddress=").append(this.soReuseAddress);
        builder.append(", soLinger=").append(this.soLinger);
        builder.append(", soKeepAlive=").append(this.soKeepAlive);
        builder.append(", tcpNoDelay=").append(this.tcpNoDelay);
        builder.append(", sndBufSize=").append(this.sndBufSize);
        builder.append(", rcvBufSize=").append(this.rcvBufSize);
        builder.append(", backlogSize=").append(this.backlogSize);
        builder.append("]");
        return builder.toString();
    }

    public static class Builder {
        private int soTimeout;
        private boolean soReuseAddress;
        private int soLinger;
        private boolean soKeepAlive;
        private boolean tcpNoDelay;
        private int sndBufSize;
        private int rcvBufSize;
        private int backlogSize;

        /**
         * Only soLinger (-1) and tcpNoDelay (true) differ from Java's field defaults; the other
         * fields start at 0 or false.
         */
        Builder() {
            super();
            this.soLinger = -1;
            this.tcpNoDelay = true;
        }

        /**
         * Values are copied as they are, with no range checks.
         */
        public SocketConfig build() {
            return new SocketConfig(this.soTimeout, this.soReuseAddress, this.soLinger,
                    this.soKeepAlive, this.tcpNoDelay,
                    this.sndBufSize, this.rcvBufSize, this.backlogSize);
        }

        /**
         * Each setter returns this for chaining, for example
         * custom().setSoTimeout(5000).setTcpNoDelay(false).build().
         */
        public Builder setSoKeepAlive(final boolean soKeepAlive) {
            this.soKeepAlive = soKeepAlive;
            return this;
        }

        /**
         * The value is stored unchanged; the builder's starting value is -1.
         */
        public Builder setSoLinger(final int soLinger) {
            this.soLinger = soLinger;
            return this;
        }

        public Builder setSoReuseAddress(final boolean soReuseAddress) {
            this.soReuseAddress = soReuseAddress;
            return this;
        }

        public Builder setSoTimeout(final int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        /**
         * Overrides the builder's starting value of true.
         */
        public Builder setTcpNoDelay(final boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
            return this;
        }
    }

}
