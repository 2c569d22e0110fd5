/*
 * Carries two limits, maximum line length and maximum header count, as immutable fields. A
 * package-private Builder creates it, and DEFAULT is built with nothing changed, so both limits
 * are -1 there. build passes the values through without checking them.
 */
package net.torranor;

public class MessageConstraints implements Cloneable {

    /**
     * Both limits are -1 here, the builder's starting values.
     */
    public static final MessageConstraints DEFAULT = new Builder().build();

    private final int maxLineLength;
    private final int maxHeaderCount;

    /**
     * Package-private, so instances come from the Builder or DEFAULT.
     */
    MessageConstraints(final int maxLineLength, final int maxHeaderCount) {
        super();
        this.maxLineLength = maxLineLength;
        this.maxHeaderCount = maxHeaderCount;
    }

    @Override
    protected MessageConstraints clone() throws CloneNotSupportedException {
        // Shallow Object.clone; both fields are primitives, so the copy is independent.
        return (MessageConstraints) super.clone();
    }

    /**
     * Returns the maximum number of header lines.
     */
    public int getMaxHeaderCount() {
        return this.maxHeaderCount;
    }

    /**
     * Returns the maximum line length limit.
     */
    public int getMaxLineLength() {
        return this.maxLineLength;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("maxLineLength=").append(this.maxLineLength);
        builder.append(", maxHeaderCount=").append(this.maxHeaderCount);
        builder.append("]");
        return builder.toString();
    }

    public static class Builder {
        /**
         * Both limits start at -1 and build copies them unchanged, so no range check is applied at
         * any point.
         */
        private int maxLineLength = -1;
        private int maxHeaderCount = -1;

        Builder() {
            super();
        }

        public MessageConstraints build() {
            return new MessageConstraints(this.maxLineLength, this.maxHeaderCount);
        }

    }

}
