/*
 * Part of the replacement of the app's server (see StubServer): asset catalogs (copy, colours and
 * images of a screen or item) and the images they name. Images are plain placeholders, a solid
 * colour each, made as PNG on request. Each video file an engagement's video step lists is the one
 * placeholder clip video.mp4 beside data.json (two seconds of a solid colour).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

final class AssetApi {

    private final StubServer server;

    AssetApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/assets/([A-Za-z0-9_-]+)/([A-Za-z]+)\\.json", this::catalog);
        server.route("GET", "/images/([A-Za-z0-9_-]+)\\.png", this::image);
        server.route("GET", "/pages/([A-Za-z0-9_-]+)", this::page);
        server.route("GET", "/video/([A-Za-z0-9_.-]+)", this::video);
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

    /** The placeholder clip, under each file name an engagement's video step lists. */
    private StubServer.Response video(final StubServer.Request request) {
        for (final Map.Entry<String, JsonElement> engagement : server.state.data.getAsJsonObject("engagements").entrySet()) {
            for (final JsonElement step : engagement.getValue().getAsJsonObject().getAsJsonArray("steps")) {
                final JsonObject video = step.getAsJsonObject().getAsJsonObject("video");
                for (final JsonElement file : video != null ? video.getAsJsonArray("videoUrls") : new JsonArray()) {
                    if (file.getAsJsonObject().get("url").getAsString().equals(request.group(1))) {
                        try {
                            return StubServer.Response.bytes("video/mp4", Files.readAllBytes(
                                    new File(StubServer.dataFile().getParentFile(), "video.mp4").toPath()));
                        } catch (final IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
            }
        }
        return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_VIDEO\"}");
    }
}
