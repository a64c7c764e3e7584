/*
 * Stand-in for the FloatingHintEditText library, which no registry serves: a plain EditText with
 * the one constructor the search form calls. The hint stays inside the field.
 */
package com.thebnich.floatinghintedittext;

import android.content.Context;
import android.widget.EditText;

public class FloatingHintEditText extends EditText {

    public FloatingHintEditText(Context context) {
        super(context);
    }
}
