package unnamed;

// Event compares these by equals and hashCode only, so plain classes with identity semantics serve.
final class Priority {
}

final class ProductData {
}
