package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the field descriptors of encoded records. A descriptor names a record type and carries
 * one tag; a tag numbers a field and may wrap the descriptor built before it, so descriptors nest
 * with the first tag innermost.
 */
final class FieldDescriptors {
    static final class Descriptor {
        final Class<?> type;
        final Tag tag;

        Descriptor(Class<?> type, Tag tag) {
            this.type = type;
            this.tag = tag;
        }
    }

    static class Tag {
        final Descriptor inner;
        final int number;

        Tag(Descriptor inner, int number) {
            this.inner = inner;
            this.number = number;
        }
    }

    static Descriptor describe(Class<?> type, Tag tag) {
        return new Descriptor(type, tag);
    }

    static Tag tagged(Descriptor inner, int number) {
        return new Tag(inner, number);
    }

    static Descriptor describeWith(Class<?> type, Tag tag) {
        return describe(type, tag);
    }

    static Tag taggedWith(Descriptor inner, int number) {
        return tagged(inner, number);
    }

    /** The tag numbers of the nested descriptors, outermost first. */
    static List<Integer> build(Descriptor descriptor) {
        List<Integer> numbers = new ArrayList<>();
        for (Descriptor d = descriptor; d != null; d = d.tag.inner) {
            numbers.add(d.tag.number);
        }
        return numbers;
    }
}
