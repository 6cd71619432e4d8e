package com.limelight;

/**
 * The app's R over its id tables (R$id, R$layout, ...): aapt compiles res/ with these ids
 * pinned by res/values/public.xml, so R.id.x reads the same value as R$id.x.
 */
public final class R implements Tables {
}

interface Tables {
    class dimen extends R$dimen {}
    class drawable extends R$drawable {}
    class id extends R$id {}
    class layout extends R$layout {}
    class mipmap extends R$mipmap {}
    class string extends R$string {}
    class style extends R$style {}
    class xml extends R$xml {}
}
