/*
 * Adapts a Kotlin one-argument function to an RxJava Consumer: accept calls the function with the
 * value and throws if it returns null.
 */
package app.image;

import io.reactivex.functions.Consumer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class FunctionCallback implements Consumer {

    private final Function1 function;
    FunctionCallback(Function1 function) {
        this.function = function;
    }

    @Override
    public final void accept(Object value) {
        Intrinsics.checkExpressionValueIsNotNull(function.invoke(value), "invoke(...)");
    }
}
