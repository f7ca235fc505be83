package dto;

import java.util.ArrayList;

/**
 * A group of final drives that a job's plots go to.
 */
public class HddGroup {

    private long id;
    private ArrayList<String> hdds = new ArrayList<>();
    private FILL_TYPE fillType = FILL_TYPE.SEQUENTIAL;

    public long getId() {
        return id;
    }

    /**
     * The group's final folders, in order.
     */
    public ArrayList<String> getHdds() {
        return hdds;
    }

    public FILL_TYPE getFillType() {
        return fillType;
    }
}
