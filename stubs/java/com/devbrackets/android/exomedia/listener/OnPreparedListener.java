// Stand-in for ExoMedia's OnPreparedListener callback interface.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
