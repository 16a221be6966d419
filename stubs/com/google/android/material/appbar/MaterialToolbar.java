// Stands in for Material Components' MaterialToolbar (com.google.android.material.appbar): a
// platform Toolbar, which is all the app bar's callers need of it.
package com.google.android.material.appbar;

import android.content.Context;
import android.widget.Toolbar;

public class MaterialToolbar extends Toolbar {
    public MaterialToolbar(Context context) {
        super(context);
    }
}
