/*
 * Turns Markdown text into styled text through a single, lazily created Bypass renderer. Two
 * trailing newlines left at the end of the rendered result are trimmed.
 */
package com.evvizo.mobile.util;

import android.text.SpannableStringBuilder;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.EvvizoApplication;

import in.uncod.android.bypass.Bypass;

public class MarkdownHelper {
    private static final String LOGTAG = MarkdownHelper.class.getSimpleName();
    /**
     * Created on the first getInstance() call and reused afterward. The constructor needs
     * EvvizoApplication's context to be available by then.
     */
    private static MarkdownHelper instance;
    private Bypass bypass;
    private MarkdownHelper(){
        CrashlyticsHelper.log(android.util.Log.DEBUG, LOGTAG, "Initializing MarkdownHelper...");
        bypass = new Bypass(EvvizoApplication.getContext());
    }
    /**
     * The helper is built on first use and the same one is returned afterward, so the Bypass
     * renderer is created only once.
     */
    public static MarkdownHelper getInstance(){
        if (instance == null){
            instance = new MarkdownHelper();
        }
        return instance;
    }
    public final CharSequence getStyledCharSequence(String markdownSource){
        CrashlyticsHelper.log(android.util.Log.DEBUG, LOGTAG, "Markdown source: " + markdownSource);
        CharSequence styledCharSequence = bypass.markdownToSpannable(markdownSource);
        // Remove two trailing newlines
        if (styledCharSequence != null && styledCharSequence.length() > 1 && styledCharSequence.charAt(styledCharSequence.length() - 1) == '\n' &&
                styledCharSequence.charAt(styledCharSequence.length() - 2) == '\n'){
            // Copying into a SpannableStringBuilder keeps the spans when cutting; for example, a
            // result of "Hi\n\n" comes back as "Hi". A null or one-character result is returned
            // unchanged, and the length check keeps charAt(length - 2) in range.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(styledCharSequence);
            styledCharSequence = spannableStringBuilder.subSequence(0, spannableStringBuilder.length() - 2);
        }
        return styledCharSequence;
    }
}
