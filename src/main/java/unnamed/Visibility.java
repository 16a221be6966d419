package unnamed;

/** The visibility a PropertyDescriptor records for its property. */
enum Visibility {
    PUBLIC
}
