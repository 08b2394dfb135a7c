/*
 * Tracks which master key tuples of a satellite are matched by detail rows fed in one at a time.
 * The constructor captures the detail columns holding master values, each one's position within a
 * master key tuple, and the key tuples. Each findMasterLink call compares one row against every
 * tuple and sets a flag per newly matched tuple; getFoundIndizes returns a copy of the flags.
 */
package xcnf.core.view.link;

import java.util.Objects;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.RawModel;

/**
 * Satellite link which records which master keys are referenced by the examined detail rows.
 *
 */
public final class SimpleSatelliteLink implements SatelliteLink {

    private final ViewSatellite viewSatellite;
    private final boolean[] myFoundIndizes;
    /**
     * Counts set flags; each flag adds one only when first set, so repeat matches are not counted.
     */
    private int myFillCount;
    private final int[] myDetailMasterIndex;
    private final int[] myMasterLinkIndex;
    private final Object[][] myMasterKey;

    public SimpleSatelliteLink(ViewSatellite viewSatellite) {
        this.viewSatellite = viewSatellite;
        // One found flag per base row index
        int size = viewSatellite.getBaseRowIndizes().length;
        myFoundIndizes = new boolean[size];
        ViewModel detailModel = viewSatellite.getDetailModel();
        myDetailMasterIndex = detailModel.getDetailIndex();
        myMasterLinkIndex = viewSatellite.getMasterLinkIndex();
        // Backlink not resolvable?
        if (myMasterLinkIndex == null)
            throw new IllegalStateException("can't get master key index");
        myMasterKey = viewSatellite.getKeys();
    }

    @Override
    public boolean[] getFoundIndizes() {
        return myFoundIndizes.clone();
    }

    @Override
    public void findMasterLink(RawModel model, int row) {
        // refreshes the base row indices of the satellite
        viewSatellite.getBaseRowIndizes();
        for (int i = 0; i < myMasterKey.length; i++) {
            boolean found = true;
            for (int j = 0; j < myDetailMasterIndex.length; j++) {
                // -1 marks a non-key link column; it is skipped, so a tuple with no compared
                // columns matches any row.
                if (myMasterLinkIndex[j] == -1) {
                    continue;
                }
                if (!Objects.equals(model.getValue(row, myDetailMasterIndex[j]), myMasterKey[i][myMasterLinkIndex[j]])) {
                    found = false;
                    break;
                }
            }
            if (found && !myFoundIndizes[i]) {
                myFoundIndizes[i] = true;
                ++myFillCount;
                // Every flag is set once the count reaches the array length, so further scanning
                // is pointless.
                if (myFillCount >= myFoundIndizes.length)
                    return;
            }
        }
    }

}
