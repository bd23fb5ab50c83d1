/*
 * Loads one map from a numbered resource, then draws it and tests collisions against it. load
 * parses the resource through ResourceLoader's read cursor into tile positions grouped in three
 * layers, an optional background tile, grid dimensions and bit-mask collision grids. It then asks
 * GameScreen.instance to load each sprite type it uses and hands over the cell size. paintLayer
 * draws a layer's tiles through GameScreen.drawTile, collides tests a square around a point
 * against the masks, and registerTypes releases the sprite types again; load must run first, since
 * the others read its arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileLayer {
    public boolean[] enabledTypes;
    public boolean hasTiling;
    public byte firstType;
    public byte secondType;
    public short tileWidth;
    public short tileHeight;
    public int[] layerStarts;
    public byte[] layerVisibility;
    public short[] tileCoords;
    public byte[] tileIds;
    public int tileCount;
    public short columns;
    public short rows;
    public int cellWidth;
    public int cellHeight;
    public byte[] collisionData;
    public Vector collisionMasks;

    public final void load(int resourceId) {
        // Sprite types 0 to 28 are tracked; ids outside that range are stored but never flag a
        // sprite to load.
        this.enabledTypes = new boolean[29];
        ResourceLoader.openResource(resourceId);
        byte readByte = ResourceLoader.readByte();
        this.firstType = readByte;
        this.secondType = ResourceLoader.readByte();
        if (readByte >= 0 && readByte < 29) {
            this.enabledTypes[readByte] = true;
        }
        this.layerStarts = new int[4];
        this.layerVisibility = new byte[3];
        for (int layer = 0; layer < 3; layer++) {
            // Three big-endian short counts become prefix sums: counts 3, 0, 5 give starts {0, 3,
            // 3, 8}, so layer i spans tiles layerStarts[i] to layerStarts[i+1] - 1.
            this.layerStarts[layer + 1] = this.layerStarts[layer] + ResourceLoader.readShort();
            // Every layer starts with visibility 0, the value that paintLayer draws.
            this.layerVisibility[layer] = 0;
        }
        int totalTiles = this.layerStarts[3];
        this.tileCount = totalTiles;
        this.tileCoords = new short[totalTiles * 2];
        this.tileIds = new byte[totalTiles * 2];
        for (int tile = 0; tile < this.tileCount; tile++) {
            // Each tile record is x and y shorts followed by a type byte and a second byte, stored
            // in pairs at index tile*2.
            int coordIndex = tile * 2;
            this.tileCoords[coordIndex + 0] = ResourceLoader.readShort();
            this.tileCoords[coordIndex + 1] = ResourceLoader.readShort();
            int idIndex = tile * 2;
            byte typeId = ResourceLoader.readByte();
            this.tileIds[idIndex + 0] = typeId;
            this.tileIds[idIndex + 1] = ResourceLoader.readByte();
            if (typeId >= 0 && typeId < 29) {
                this.enabledTypes[typeId] = true;
            }
        }
        this.columns = ResourceLoader.readShort();
        this.rows = ResourceLoader.readShort();
        this.cellWidth = ResourceLoader.readInt();
        this.cellHeight = ResourceLoader.readInt();
        // A signed count byte; zero or less leaves collisionMasks null, which collides treats as
        // no collision.
        int maskCount = ResourceLoader.readByte();
        if (maskCount > 0) {
            this.collisionData = new byte[maskCount * 2];
            this.collisionMasks = new Vector(maskCount);
            for (int maskIndex = 0; maskIndex < maskCount; maskIndex++) {
                int dataIndex = maskIndex * 2;
                byte maskType = ResourceLoader.readByte();
                this.collisionData[dataIndex + 0] = maskType;
                // Each mask entry's flag starts at 0, the value for which collides tests it.
                this.collisionData[dataIndex + 1] = 0;
                if (maskType == 1) {
                    short columnCount = this.columns;
                    if (columnCount > 0) {
                        short rowCount = this.rows;
                        if (rowCount > 0) {
                            // one bit per cell, packed eight cells to a byte
                            byte[] mask = new byte[((columnCount * rowCount) + 7) >> 3];
                            ResourceLoader.readFully(mask);
                            this.collisionMasks.addElement(mask);
                        }
                    }
                }
            }
        }
        ResourceLoader.clearReadBuffer();
        for (int type = 0; type < 29; type++) {
            if (this.enabledTypes[type]) {
                GameScreen.instance.loadSprite(type);
            }
        }
        // A secondType of -1 means no background tiling; otherwise the tile size comes from that
        // sprite's width and height.
        if (this.secondType != -1) {
            this.hasTiling = true;
            this.tileWidth = GameScreen.instance
                    .getSpriteWidth(this.firstType, this.secondType);
            this.tileHeight = GameScreen.instance
                    .getSpriteHeight(this.firstType, this.secondType);
        }
        // GameScreen's cell size is replaced with this map's cell size on every load.
        GameScreen.instance.cellWidth = this.cellWidth;
        GameScreen.instance.cellHeight = this.cellHeight;
    }

    /**
     * Releases every sprite type that load flagged, undoing its loadSprite calls.
     */
    public final void registerTypes() {
        for (int i = 0; i < 29; i++) {
            if (this.enabledTypes[i]) {
                GameScreen.instance
                        .releaseSprite(i);
            }
        }
    }

    public final void paintLayer(Graphics graphics, byte layer) {
        // Only layer arguments 0 and 3 draw, mapped to layer indices 0 and 1; any other value, or
        // a layer whose visibility byte is nonzero, returns without drawing.
        int i = 3;
        if (layer == 0) {
            i = 0;
        }
        if (layer == 3) {
            i = 1;
        }
        if (i == 3 || getLayerVisibility(i) != 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // clipWidth and clipHeight hold the clip's right and bottom edges, not its sizes.
        int clipWidth = graphics.getClipWidth() + clipX;
        int clipHeight = graphics.getClipHeight() + clipY;
        if (i == 0 && this.hasTiling) {
            // fill the clip area with the background tile, aligned to the tile grid
            int startX = TileMap.floorDiv(clipX, this.tileWidth)
                    * this.tileWidth;
            int startY = TileMap.floorDiv(clipY, this.tileHeight)
                    * this.tileHeight;
            for (int tileX = startX; tileX < clipWidth; tileX += this.tileWidth) {
                for (int tileY = startY; tileY < clipHeight; tileY += this.tileHeight) {
                    GameScreen.instance.drawTile(graphics,
                            this.firstType, this.secondType, tileX, tileY, tileY);
                }
            }
        }
        // The layer's own tiles are drawn in file order, after the background.
        for (int tile = this.layerStarts[i]; tile < this.layerStarts[i + 1]; tile++) {
            GameScreen.instance.drawTile(graphics,
                    this.tileIds[tile * 2], this.tileIds[tile * 2 + 1],
                    this.tileCoords[tile * 2], this.tileCoords[tile * 2 + 1],
                    this.tileCoords[tile * 2 + 1]);
        }
    }

    public final boolean collides(int x, int y, int radius) {
        if (this.collisionMasks == null) {
            return false;
        }
        // The square from x-radius to x+radius and y-radius to y+radius becomes cell ranges
        // clamped to the grid; a square wholly outside leaves an empty range, so the result is
        // false.
        int minColumn = TileMap.floorDiv(x - radius, this.cellWidth);
        int maxColumn = TileMap.floorDiv(x + radius, this.cellWidth);
        int minRow = TileMap.floorDiv(y - radius, this.cellHeight);
        int maxRow = TileMap.floorDiv(y + radius, this.cellHeight);
        if (minColumn < 0) {
            minColumn = 0;
        }
        if (maxColumn > this.columns - 1) {
            maxColumn = this.columns - 1;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow > this.rows - 1) {
            maxRow = this.rows - 1;
        }
        for (int column = minColumn; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                // collisionMasks holds the type-1 masks alone, so maskIndex counts them apart
                // from the collisionData index.
                int maskIndex = 0;
                for (int entry = 0; entry < this.collisionData.length / 2; entry++) {
                    if (this.collisionData[entry * 2] != 1) {
                        continue;
                    }
                    byte[] mask = (byte[]) this.collisionMasks.elementAt(maskIndex++);
                    // Only masks whose flag byte is 0 take part.
                    if (getCollisionFlag(entry) == 0) {
                        // Cells are row-major; for example, cell 10 reads byte 1 shifted left by
                        // 2, which tests bit 0x20.
                        int cell = column + (row * this.columns);
                        // test the cell's bit, most significant bit first
                        if ((((mask[cell >> 3] << (cell & 7)) & 128) == 128)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final byte getCollisionFlag(int i) {
        // Reads the flag byte paired with mask entry i in collisionData.
        return this.collisionData[(i * 2) + 1];
    }

    public final byte getLayerVisibility(int i) {
        return this.layerVisibility[i];
    }
}
