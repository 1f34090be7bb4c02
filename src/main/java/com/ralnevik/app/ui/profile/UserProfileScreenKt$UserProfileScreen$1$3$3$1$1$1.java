package com.ralnevik.app.ui.profile;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class UserProfileScreenKt$UserProfileScreen$1$3$3$1$1$1 extends FunctionReferenceImpl implements Function1<Long, Unit> {
    UserProfileScreenKt$UserProfileScreen$1$3$3$1$1$1(Object obj) {
        // Binds toggleLike on the given view model; the descriptor (J)V means it takes one
        // primitive long.
        super(1, obj, UserProfileViewModel.class, "toggleLike", "toggleLike(J)V", 0);
    }

    @Override
    public Unit invoke(Long p0) {
        // Unboxes the Long before forwarding, so a null argument throws here instead of reaching
        // toggleLike.
        invoke(p0.longValue());
        return Unit.INSTANCE;
    }

    public final void invoke(long p0) {
        ((UserProfileViewModel) this.receiver).toggleLike(p0);
    }
}
