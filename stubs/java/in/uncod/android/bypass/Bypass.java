/*
 * Small working replacement of the Bypass markdown renderer (not served by any registry here):
 * markdown to styled text, by commonmark (org.commonmark:commonmark) to HTML and
 * android.text.Html to a Spanned. Only the members that the app calls.
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.text.Html;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class Bypass {

    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public Bypass(final Context context) {
    }

    /** The markdown as styled text; a paragraph ends in two newlines. */
    public CharSequence markdownToSpannable(final String markdown) {
        final String html = renderer.render(parser.parse(markdown));
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
