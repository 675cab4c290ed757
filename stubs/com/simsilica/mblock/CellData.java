// Stand-in for mblock's CellData: only imported by the project (RiverSection), never used; nothing to do here.
package com.simsilica.mblock;

public final class CellData {
    private CellData() {
    }
}
