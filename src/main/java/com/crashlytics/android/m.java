/*
 * Answers aU.a with a Boolean for the given aX: true by default, or the result of
 * Crashlytics.access$10600 when a usable Activity exists and core.j() is true.
 */
package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;

final class m implements aU {
	private Crashlytics mCore;
	
    m(Crashlytics core) {
        super();
        this.mCore = core;
    }

    @Override
    public final Object a(aX biomeContext) {
        Object ret;
        Activity activity = com.crashlytics.android.internal.v.a().e();
        // A missing or finishing Activity gives true without consulting the core at all.
        if (activity == null || activity.isFinishing()) {
            ret = Boolean.valueOf(true);
        } else {
            Crashlytics core = this.mCore;
            ret = Boolean.valueOf(core.j()
                    ? Crashlytics.access$10600(core, activity, biomeContext.c)
                    : true);
        }

        return ret;
    }
}
