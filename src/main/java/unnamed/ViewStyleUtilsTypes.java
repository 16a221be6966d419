package unnamed;

/** Marks the view style helpers. */
interface StyleHelpers {
}

final class StringUtils {
    static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}

/** A layout modifier; chained with then, EmptyModifier standing for none. */
abstract class LayoutModifier {
    /** This modifier followed by next. */
    LayoutModifier then(LayoutModifier next) {
        return next == EmptyModifier.INSTANCE ? this : new ChainedModifier(this, next);
    }
}

final class EmptyModifier extends LayoutModifier {
    static final EmptyModifier INSTANCE = new EmptyModifier();

    @Override
    LayoutModifier then(LayoutModifier next) {
        return next;
    }
}

/** Two modifiers applied in order. */
final class ChainedModifier extends LayoutModifier {
    final LayoutModifier first;
    final LayoutModifier second;

    ChainedModifier(LayoutModifier first, LayoutModifier second) {
        this.first = first;
        this.second = second;
    }
}

/** A line in a layout that content can be offset from. */
final class AlignmentLine {
}

final class AlignmentLines {
    static final AlignmentLine FIRST = new AlignmentLine();
    static final AlignmentLine LAST = new AlignmentLine();
}

/** Offsets content from an alignment line by before and after; NaN leaves a side unset. */
final class AlignmentOffset extends LayoutModifier {
    final AlignmentLine line;
    final float before;
    final float after;

    AlignmentOffset(AlignmentLine line, float before, float after) {
        this.line = line;
        this.before = before;
        this.after = after;
    }
}
