package com.evvizo.jingitcore.model.engagement;

/**
 * Abstraction representing the necessary properties of a view to render appropriate tiled visuals.
 */
public interface VisualTileData {
    /**
     * Implementations supply the label text and image URI a tile is drawn from.
     */
    String getTileLabel();

    String getTileImageURI();

    boolean isDirty();
}
