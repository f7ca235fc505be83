package dto;

/**
 * How the final drives of an HddGroup are filled with plots.
 */
public enum FILL_TYPE {
    /**
     * The first folder, in the group's order, that still has room.
     */
    SEQUENTIAL,
    /**
     * The next folder with room after the one chosen last, wrapping round to the first.
     */
    SPREAD_EVENLY
}
