/*
 * Immutable value object holding a required payload, a priority and an optional product data
 * record, with equals, hashCode and toString covering all three fields.
 */
package unnamed;

public final class Event {
    public final Object payload;
    public final Priority priority;
    public final ProductData productData;

    public Event(Object payload, Priority priority, ProductData productData) {
        // A null payload is refused up front, so equals and hashCode can call payload methods
        // without checks; throw null itself raises a NullPointerException.
        if (payload == null) {
            Errors.nullPointer("Null payload");
            throw null;
        }
        this.payload = payload;
        this.priority = priority;
        this.productData = productData;
    }

    @Override
    public final boolean equals(Object o) {
        if (o != this) {
            if (o instanceof Event) {
                Event other = (Event) o;
                if (payload.equals(other.payload) && priority.equals(other.priority)) {
                    ProductData otherData = other.productData;
                    ProductData ownData = this.productData;
                    if (ownData == null ? otherData == null : ownData.equals(otherData)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Payload and then priority are XORed in, with a multiply by 1000003 after each; product
        // data joins last, and null adds 0, so events with equal fields hash alike.
        int h = ((1000003 * 1000003 ^ payload.hashCode()) * 1000003 ^ priority.hashCode()) * 1000003;
        ProductData data = this.productData;
        return (data == null ? 0 : data.hashCode()) ^ h;
    }

    @Override
    public final String toString() {
        return "Event{code=null, payload=" + payload + ", priority=" + priority + ", productData=" + productData + "}";
    }
}
