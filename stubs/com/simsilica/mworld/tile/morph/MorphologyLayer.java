// Stand-in for the world engine's morphology layer: a tile's recorded morphologies, applied
// to each generated column they affect.
package com.simsilica.mworld.tile.morph;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Layer;
import com.simsilica.mworld.tile.Tile;

import java.util.*;

public class MorphologyLayer extends Layer {
    final List<AbstractMorphology> morphs = new ArrayList<>();
    private Map<Short, List<AbstractMorphology>> byColumn;

    public MorphologyLayer( TileId tileId, DataVersion version ) {
        super(tileId, version);
    }

    public synchronized void addMorphology( AbstractMorphology morph ) {
        morphs.add(morph);
        byColumn = null;
        version.markChanged();
    }

    public synchronized List<AbstractMorphology> getMorphologies() {
        return new ArrayList<>(morphs);
    }

    /** Runs every morphology affecting the column on it; true if the column changed. */
    public boolean apply( ColumnData col, Tile tile ) {
        short local = col.getColumnId().getTileLocalIndexId();
        List<AbstractMorphology> list;
        synchronized( this ) {
            if( byColumn == null ) {
                byColumn = new HashMap<>();
                for( AbstractMorphology m : morphs ) {
                    for( Short s : m.getAffectedColumns(tileId) ) {
                        byColumn.computeIfAbsent(s, k -> new ArrayList<>()).add(m);
                    }
                }
            }
            list = byColumn.getOrDefault(local, Collections.emptyList());
        }
        Random rand = new Random(tileId.getId() * 1031 + local);
        boolean changed = false;
        for( AbstractMorphology m : list ) {
            changed |= m.morph(col, tile, rand);
        }
        return changed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("tileId", tileId).add("version", version)
                .add("morphologies", morphs.size()).toString();
    }
}
