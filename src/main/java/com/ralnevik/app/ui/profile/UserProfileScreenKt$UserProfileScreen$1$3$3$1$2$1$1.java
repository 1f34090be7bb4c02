package com.ralnevik.app.ui.profile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class UserProfileScreenKt$UserProfileScreen$1$3$3$1$2$1$1 extends FunctionReferenceImpl implements Function0<Unit> {
    UserProfileScreenKt$UserProfileScreen$1$3$3$1$2$1$1(Object obj) {
        // Binds refresh on the given view model as a no-argument callback, matching the zero
        // arity.
        super(0, obj, UserProfileViewModel.class, "refresh", "refresh()V", 0);
    }

    @Override
    public Unit invoke() {
        ((UserProfileViewModel) this.receiver).refresh();
        return Unit.INSTANCE;
    }
}
