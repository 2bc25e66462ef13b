/*
 * Part of the replacement of the app's server (see StubServer): asset catalogs (copy, colours and
 * images of a screen or item) and the images they name. Images are plain placeholders, a solid
 * colour each, made as PNG on request.
 */
package stubserver;

import com.google.gson.JsonElement;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class AssetApi {

    private final StubServer server;

    AssetApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/assets/([A-Za-z0-9_-]+)/([A-Za-z]+)\\.json", this::catalog);
        server.route("GET", "/images/([A-Za-z0-9_-]+)\\.png", this::image);
        server.route("GET", "/pages/([A-Za-z0-9_-]+)", this::page);
    }

    private StubServer.Response catalog(final StubServer.Request request) {
        final JsonElement catalog = server.state.data.getAsJsonObject("catalogs").get(request.group(1));
        if (catalog == null) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_CATALOG\"}");
        }
        return StubServer.Response.json(StubServer.expand(catalog, request.base));
    }

    /** A 96x96 placeholder in the colour data.json gives the image's name, grey for others. */
    private StubServer.Response image(final StubServer.Request request) {
        final JsonElement colour = server.state.data.getAsJsonObject("images").get(request.group(1));
        final Color fill = Color.decode(colour != null ? colour.getAsString() : "#9E9E9E");
        final BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, fill.getRGB());
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return StubServer.Response.bytes("image/png", png.toByteArray());
    }

    /** A plain web page from data.json, such as the terms a form's button shows. */
    private StubServer.Response page(final StubServer.Request request) {
        final JsonElement page = server.state.data.getAsJsonObject("pages").get(request.group(1));
        if (page == null) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_PAGE\"}");
        }
        return StubServer.Response.bytes("text/html; charset=utf-8",
                page.getAsString().getBytes(StandardCharsets.UTF_8));
    }
}
