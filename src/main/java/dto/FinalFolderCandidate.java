package dto;

import java.io.File;

/**
 * One final folder of an HddGroup, offered to the final folder selector.
 */
public class FinalFolderCandidate {

    private final String folder;

    /**
     * The group is the one the folder belongs to; the selector needs only the folder.
     */
    public FinalFolderCandidate(String folder, HddGroup group) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Bytes usable in the folder right now (0 when it does not exist).
     */
    public long getUsableSpace() {
        return new File(folder).getUsableSpace();
    }
}
