/*
 * Small working replacement of the folding layout sample (not served by any registry here): told by
 * FoldingLayout when its fold factor leaves a resting state (0 open, 1 closed) and when it reaches
 * one. Only the members that the app calls.
 */
package com.example.android.foldinglayout;

public interface OnFoldListener {

    void onStartFold();

    void onEndFold();
}
