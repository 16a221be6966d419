/*
 * Checks Event's value behaviour: equality and hashCode over payload, priority and product data,
 * tolerance of null product data, its toString form, and the refusal of a null payload.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EventTest {
    @Test
    public void equalFieldsMakeEqualEvents() {
        Priority priority = new Priority();
        ProductData data = new ProductData();
        Event event = new Event("payload", priority, data);

        assertEquals(event, new Event("payload", priority, data));
        assertEquals(event.hashCode(), new Event("payload", priority, data).hashCode());
        assertNotEquals(event, new Event("other", priority, data));
        assertNotEquals(event, new Event("payload", priority, null));
        // A null productData equals another null productData and hashes the same.
        assertEquals(new Event("payload", priority, null), new Event("payload", priority, null));
        assertEquals(new Event("payload", priority, null).hashCode(), new Event("payload", priority, null).hashCode());
        // toString lists code, payload, priority and productData in that order, printing null for
        // absent values; code prints as null with this constructor.
        assertEquals("Event{code=null, payload=payload, priority=" + priority + ", productData=null}",
                new Event("payload", priority, null).toString());
    }

    @Test
    public void nullPayloadIsRefused() {
        // The check fires in the constructor, with the message "Null payload".
        NullPointerException e = assertThrows(NullPointerException.class, () -> new Event(null, new Priority(), null));
        assertEquals("Null payload", e.getMessage());
    }
}
