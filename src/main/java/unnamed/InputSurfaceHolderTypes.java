package unnamed;

/** Something that supplies a Surface to draw or encode into. */
interface SurfaceSource {
}

/** What an InputSurfaceHolder belongs to. */
interface SurfaceOwner {
}
