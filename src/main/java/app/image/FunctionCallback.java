package app.image;

import c.a.j.d_2;
import d.w.c.l;

final class FunctionCallback implements d_2 {

    private final l function;
    FunctionCallback(l function) {
        this.function = function;
    }

    /**
     * Passes each value to function and discards what it returns.
     */
    @Override
    public final void a(Object value) {
        d.w.d.i_2.a(function.a(value), "invoke(...)");
    }
}
